/*
 * Holds the header key names used both in message header maps and on the wire, the protocol
 * version that MessageParser writes on start lines, and a set of address tokens. Classes that
 * implement the interface, such as MessageParser and ReportMonitor, use these names unqualified.
 * ServiceRequester sends its requests to CURRENT_ADDRESS.
 */
package fox.core.comm.socket;

/**
 * socket传送消息协议常量
 */
public interface ProtocolConstants {

	/**
	 * 接受消息节点
	 */
	final String DESTINATION = "des";

	/**
	 * 请求来源节点类型
	 */
	final String SOURCR_TYPE = "srcType";

	/**
	 * 请求来源节点
	 */
	final String SOURCE = "src";

	/**
	 * 请求类型
	 */
	final String REQUEST_TYPE = "reqType";

	/**
	 * 消息类型
	 */
	final String MESSAGE_TYPE = "msgType";

	/**
	 * 消息ID
	 */
	final String MESSAGE_ID = "id";

	/**
	 * session ID
	 */
	final String SESSION_ID = "seId";

	/**
	 * 消息内容长度
	 */
	final String CONTENT_LENGTH = "length";

	/**
	 * 消息内容类型
	 */
	final String CONTENT_TYPE = "type";

	/**
	 * 消息内容编码
	 */
	final String CONTENT_ENCODING = "encoding";

	/**
	 * 消息日期
	 */
	final String DATE = "date";

	/**
	 * 用户标识
	 */
	final String USER_AGENT = "userAgent";

	/**
	 * 消息状态码
	 */
	final String STATUS_CODE = "statusCode";

	/**
	 * 协议版本信息
	 */
	final String VERSION = "version";

	/**
	 * 协议版本号
	 */
	final String PROTOCOL_VERSION = "3.0";

	final String BROADCAST_ADDRESS = "*";

	final String INNER_BROADCAST_ADDRESS = "+";

	final String SEVER_BROADCAST_ADDRESS = "-";

	final String CURRENT_ADDRESS = "~";

	final String HTTP_BROADCAST_ADDRESS = "H_*";

	final String HTTP_INNER_BROADCAST_ADDRESS = "H_+";

	final String HTTP_SEVER_BROADCAST_ADDRESS = "H_-";
}
