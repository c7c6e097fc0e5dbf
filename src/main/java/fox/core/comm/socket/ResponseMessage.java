/*
 * A Message built directly from content and a ContentType. The type is stored as its value()
 * string in the type header, and getContentType parses it back.
 */
package fox.core.comm.socket;

/**
 * 响应消息基础类
 */
public class ResponseMessage extends Message {

	private static final long serialVersionUID = -4357500330961373814L;

	/**
	 * 基于content创建响应消息
	 */
	public ResponseMessage(Object content, ContentType contentType) {
		this.content = content;
		headers.put(CONTENT_TYPE,contentType.value());
	}

	/**
	 * 获取消息内容
	 */
	@Override
	public Object getContent() {
		return this.content;
	}

	/**
	 * 设置消息内容
	 */
	@Override
	public void setContent(Object content) {
		this.content = content;
	}

	/**
	 * 获取消息内容类型
	 */
	public ContentType getContentType() {
		String headerValue = getHeader(CONTENT_TYPE);
		return ContentType.parse(headerValue);
	}

	/**
	 * 设置消息内容类型
	 */
	public void setContentType(ContentType contentType) {
		headers.put(CONTENT_TYPE,contentType.value());
	}
}
