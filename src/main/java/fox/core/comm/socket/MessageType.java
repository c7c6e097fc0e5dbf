/*
 * Lists message kinds by the lowercase text each carries on the wire; value() returns that text
 * for comparisons.
 */
package fox.core.comm.socket;

/**
 * socket消息类型
 */
public enum MessageType {
	/**
	 * 响应消息
	 */
	Response("response"),
	/**
	 * 请求消息
	 */
	Request("request"),
	/**
	 * 跟踪消息
	 */
	Trace("trace"),
	/**
	 * 通知消息
	 */
	Notify("notify"),
	/**
	 * 重定向消息
	 */
	Redirect("redirect");

	private final String val;

	MessageType(String val) {
		this.val = val;
	}

	public String value() {
		return val;
	}
}
