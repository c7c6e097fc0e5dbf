/*
 * Lets the code that handles a request send interim status messages back to the requester. It
 * stores the addresses and message id of that request. Each report call builds a response with
 * status code 100, addressed to the stored source and carrying the same id, and gives it to the
 * dispatcher. The accessors expose the stored addresses.
 */
package fox.core.comm.socket;

import java.util.HashMap;
import java.util.Map;

/**
 * 向网络对象返回状态消息监听器
 */
public class ReportMonitor implements ProtocolConstants {
	private String source;
	private String destination;
	private String messageId;
	private MessageDispatcher messageDispatcher;

	/**
	 * 创建服务器向客户端汇报消息监听器
	 * 
	 * @param source
	 *            发送者地址
	 * @param destination
	 *            接受者地址
	 * @param messageId
	 *            消息ID
	 * @param messageDispatcher
	 *            消息发送器
	 */
	public ReportMonitor(String source, String destination, String messageId,
						 MessageDispatcher messageDispatcher) {
		this.source = source;
		this.destination = destination;
		this.messageId = messageId;
		this.messageDispatcher = messageDispatcher;
	}

	/**
	 * 向指定地址汇报消息
	 * 
	 * @param content
	 *            汇报消息体
	 * @param contentType
	 *            消息体类型
	 */
	public void report(Object content, ContentType contentType)
			throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(MESSAGE_TYPE, MessageType.Response.value());
		// The reply goes to the request's source, because the sender of the request is the
		// receiver of the report.
		headers.put(DESTINATION, source);
		// Reuses the request's id so the requester can match the report to its call.
		headers.put(MESSAGE_ID, messageId);
		headers.put(CONTENT_TYPE, contentType.value());
		// A fixed status of 100, unlike a final result.
		headers.put(STATUS_CODE, "100");

		// 构造响应消息
		Message res = new Message(headers, content);
		messageDispatcher.sendMessage(res);
	}

	/**
	 * 获取发送者地址
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 获取接受者地址
	 */
	public String getDestination() {
		return destination;
	}
}
