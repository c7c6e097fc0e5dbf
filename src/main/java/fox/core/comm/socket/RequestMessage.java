/*
 * Gives a request-oriented view of a Message built from another Message's headers and content. It
 * reads and sets the source header and parses the type header into a ContentType.
 */
package fox.core.comm.socket;

/**
 * 请求消息基础类
 */
public class RequestMessage extends Message {

	private static final long serialVersionUID = 7609473852669205427L;

	/**
	 * 基于message创建请求消息
	 */
	public RequestMessage(Message message) {
		super(message.headers, message.content);
	}

	/**
	 * 返回发送者节点名称
	 */
	public String getSource() {
		return this.getHeader(SOURCE);
	}

	/**
	 * 指定请求来源
	 */
	public void setSource(String source) {
		// Writes into the headers map passed to the constructor.
		headers.put(SOURCE, source);
	}

	/**
	 * 返回消息内容类型
	 */
	public ContentType getContentType() {
		String headerValue = getHeader(CONTENT_TYPE);
		return ContentType.parse(headerValue);
	}

	/**
	 * 获取消息内容
	 */
	@Override
	public Object getContent() {
		return this.content;
	}
}
