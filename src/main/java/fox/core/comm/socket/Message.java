/*
 * Carries one socket message as a mutable header map plus an arbitrary content object; the map is
 * never null after construction.
 */
package fox.core.comm.socket;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * socket消息基础类：消息头 + 消息内容
 */
public class Message implements ProtocolConstants, Serializable {

	private static final long serialVersionUID = 2716393581542378812L;

	/**
	 * 消息头（可修改，MessageParser编码时会增删）
	 */
	protected Map<String, String> headers;

	/**
	 * 消息内容
	 */
	protected Object content;

	public Message() {
		this(null, null);
	}

	public Message(Map<String, String> headers, Object content) {
		// A caller-supplied map is kept by reference, so later changes through either reference
		// show up in this message's headers.
		this.headers = headers == null ? new HashMap<String, String>() : headers;
		this.content = content;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
