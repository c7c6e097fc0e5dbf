/*
 * Converts Message objects to and from a wire frame with a text start line, "key:value" header
 * lines each ended by CRLF, an empty CRLF line, then a body. encodeMessage turns the content into
 * bytes using the charset named by the type header, gzips it when it is larger than
 * compressThreshold, adds the encoding and length headers, and writes the start line from msgType.
 * decodeMessage scans the start line and headers with the skip/goto helpers, then uses the length
 * and encoding headers to unzip the body if needed and turn it back into an object.
 * compressThreshold is read from configuration in the constructor and again in init.
 */
package fox.core.comm.socket;

import fox.core.preference.ConfigPreference;
import fox.core.util.GZIPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * socket消息解析器
 */
public class MessageParser implements ProtocolConstants {
	private static final char CR_MARK = '\r';
	private static final char LF_MARK = '\n';
	private static final char SPACE_MARK = ' ';
	private static final char COLON_MARK = ':';
	private static final String HEADER_CHARSET_NAME = "UTF-8";
	/**
	 * Body size in bytes above which encodeMessage gzips the body; -1 turns compression off. The
	 * constructor's loadConfig call replaces this initial 1000 with the configured value, whose
	 * default is 1500.
	 */
	protected int compressThreshold = 1000;

	public MessageParser() {
		loadConfig();
	}

	private byte[] zip(byte[] content, int pos, int len) throws IOException {
		return GZIPUtil.zip(content, pos, len);
	}

	private byte[] unzip(byte[] content, int pos, int len) throws IOException {
		return GZIPUtil.unzip(content, pos, len);
	}

	/**
	 * Picks the charset from the parsed content type, and any type not listed below falls back to
	 * ISO-8859-1. Binary_Array content is cast, so it must already be a byte[]. Null content gives
	 * an empty array, and encodeMessage then writes length 0.
	 */
	private byte[] toBytes(Object content, String contentType) throws Exception {

		if (content == null) {
			// 没有内容时返回空数组
			return new byte[0];
		}

		ContentType type = ContentType.parse(contentType);
		if (type == ContentType.Binary_Array) {
			return (byte[]) content;
		}

		if (type == ContentType.String_UTF8 || type == ContentType.JSON_UTF8) {
			String text = content.toString();
			return text.getBytes("UTF-8");
		}

		if (type == ContentType.String_GBK) {
			String text = content.toString();
			return text.getBytes("GBK");
		}

		if (type == ContentType.String_GB18030) {
			String text = content.toString();
			return text.getBytes("GB18030");
		}

		if (type == ContentType.String_GB2312) {
			String text = content.toString();
			return text.getBytes("GB2312");
		}

		String text = content.toString();
		return text.getBytes("ISO-8859-1");
	}

	/**
	 * Reverses toBytes over the range offset..offset+len. Binary_Array returns a new copy of that
	 * range, and every other type returns a String in the matching charset.
	 */
	private Object toObject(byte[] content, int offset, int len, String contentType) throws Exception {

		if (content == null) {
			// 没有内容时返回空数组
			return new byte[0];
		}

		ContentType type = ContentType.parse(contentType);
		if (type == ContentType.Binary_Array) {
			byte[] bytes = new byte[len];
			System.arraycopy(content, offset, bytes, 0, len);
			return bytes;
		}

		if (type == ContentType.String_UTF8 || type == ContentType.JSON_UTF8) {
			return new String(content, offset, len, "UTF-8");
		}

		if (type == ContentType.String_GBK) {
			return new String(content, offset, len, "GBK");
		}

		if (type == ContentType.String_GB18030) {
			return new String(content, offset, len, "GB18030");
		}

		if (type == ContentType.String_GB2312) {
			return new String(content, offset, len, "GB2312");
		}

		return new String(content, offset, len, "ISO-8859-1");
	}

	/**
	 * message转入byte数据
	 */
	public byte[] encodeMessage(Message message) throws Exception {
		// Entries are put into and removed from the map that getHeaders returns. The length and
		// encoding headers are added, and msgType and statusCode are taken out.
		Map<String, String> headers = message.getHeaders();
		String contentType = headers.get(CONTENT_TYPE);

		byte[] content = toBytes(message.getContent(), contentType);

		// The test is strictly greater than. With a threshold of 1500, a 2000-byte body is zipped
		// and marked "zip", while a body of exactly 1500 bytes is sent as "none".
		if (compressThreshold != -1 && content.length > compressThreshold) {
			content = zip(content, 0, content.length);
			headers.put(CONTENT_ENCODING, "zip");
		} else {
			headers.put(CONTENT_ENCODING, "none");
		}
		// Holds the length of the bytes actually sent, which is the compressed size when zipped.
		// decodeMessage uses it to cut the compressed range it passes to unzip.
		headers.put(CONTENT_LENGTH, String.valueOf(content.length));

		StringBuilder sb = new StringBuilder();
		// msgType is removed so the header loop does not write it again. A response starts with
		// "response <statusCode> 3.0". Every other kind starts with "request 3.0" followed by an
		// explicit msgType header, so its real kind travels only in that header.
		String messageType = headers.remove(MESSAGE_TYPE);
		if (MessageType.Response.value().equals(messageType)) {
			String statusCode = headers.remove(STATUS_CODE);
			sb.append(MessageType.Response.value()).append(SPACE_MARK).append(statusCode).append(SPACE_MARK)
					.append(PROTOCOL_VERSION).append(CR_MARK).append(LF_MARK);
		} else {
			sb.append(MessageType.Request.value()).append(SPACE_MARK).append(PROTOCOL_VERSION).append(CR_MARK)
					.append(LF_MARK);
			sb.append(MESSAGE_TYPE).append(COLON_MARK).append(messageType).append(CR_MARK).append(LF_MARK);
		}

		for (String key : headers.keySet()) {
			String value = headers.get(key);
			sb.append(key).append(COLON_MARK).append(value).append(CR_MARK).append(LF_MARK);
		}

		// Written after the other headers, so on decode it replaces any date entry already put in
		// the map.
		sb.append(DATE).append(COLON_MARK).append(String.valueOf(System.currentTimeMillis())).append(CR_MARK)
				.append(LF_MARK);

		// The empty line ends the header block. decodeMessage finds it as a CRLF right after a
		// header's own CRLF.
		sb.append(CR_MARK).append(LF_MARK);

		// Header text is always UTF-8, whatever charset the body uses.
		byte[] headerByteArray = sb.toString().getBytes(HEADER_CHARSET_NAME);

		byte[] res = new byte[headerByteArray.length + content.length];
		System.arraycopy(headerByteArray, 0, res, 0, headerByteArray.length);
		System.arraycopy(content, 0, res, headerByteArray.length, content.length);
		return res;
	}

	/**
	 * byte数据解析
	 */
	public Message decodeMessage(byte[] content) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		int sIndex = 0, eIndex = 0, index = 0;
		eIndex = gotoSpace(content, index);
		// The first token of the start line is lowercased. Anything other than "request" or
		// "response" throws.
		String messageType = new String(content, sIndex, eIndex - sIndex, "UTF-8").toLowerCase(Locale.CHINA);
		if (MessageType.Request.value().equals(messageType)) {
			index = skipSpace(content, eIndex + 1);
		} else if (MessageType.Response.value().equals(messageType)) {
			index = skipSpace(content, eIndex + 1);
			sIndex = index;
			// For a response, the second token is the status code and the rest of the line is the
			// version.
			eIndex = gotoSpace(content, index + 1);
			headers.put(STATUS_CODE, new String(content, sIndex, eIndex - sIndex, "UTF-8"));
			index = skipSpace(content, eIndex + 1);
		} else {
			throw new Exception("请求消息格式错误");
		}
		sIndex = index;
		eIndex = gotoCR(content, index + 1);
		index = eIndex + 2; // skip CRLF
		// The text from here up to CR is stored as the version.
		headers.put(VERSION, new String(content, sIndex, eIndex - sIndex, "UTF-8"));
		// For requests, the msgType header line read below overwrites this "request" value with
		// the real kind.
		headers.put(MESSAGE_TYPE, messageType);
		// For each header line, the key runs up to the first colon, spaces after the colon are
		// skipped, and the value runs up to CR. For example, "length: 42\r\n" gives key "length"
		// and value "42". A key cannot contain a colon, but a value can. The loop stops when the
		// next two bytes are CRLF, which leaves index at the first body byte.
		while (index < content.length) {
			sIndex = index;
			eIndex = gotoColon(content, index + 1);
			String key = new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME);
			sIndex = skipSpace(content, eIndex + 1);
			eIndex = gotoCR(content, sIndex + 1);
			headers.put(key, new String(content, sIndex, eIndex - sIndex, HEADER_CHARSET_NAME));

			index = eIndex + 2; // skip CRLF

			if (CR_MARK == content[index] && LF_MARK == content[index + 1]) {
				index = index + 2;
				break;
			}
		}

		Object msgContent = null;
		// With no length header, or a length of 0, the decoded message has null content.
		Integer contentLen = 0;
		String lengthValue = headers.get(CONTENT_LENGTH);
		if (lengthValue != null) {
			contentLen = Integer.parseInt(lengthValue);
		}
		if (contentLen > 0) {
			String contentType = headers.get(CONTENT_TYPE);
			String contentEncoding = headers.get(CONTENT_ENCODING);
			// For "zip", the contentLen compressed bytes are inflated first, and toObject then
			// reads the whole inflated buffer.
			if ("zip".equals(contentEncoding)) {
				byte[] buffer = unzip(content, index, contentLen);
				msgContent = toObject(buffer, 0, buffer.length, contentType);
			} else {
				msgContent = toObject(content, index, contentLen, contentType);
			}
		}

		return new Message(headers, msgContent);
	}

	/**
	 * Returns the first index that is not a space, or content.length. The goto helpers below
	 * return the index of the first matching byte, or -1 when none is found. Bytes of 0x80 and
	 * above cast to large char values, so multi-byte UTF-8 text never matches these ASCII marks.
	 */
	private int skipSpace(byte[] content, int index) {
		while (index < content.length) {
			char c = (char) content[index];
			if (c == SPACE_MARK) {
				index++;
			} else {
				break;
			}
		}
		return index;
	}

	private int gotoSpace(byte[] content, int index) {
		while (index < content.length) {
			char c = (char) content[index];
			if (c == SPACE_MARK) {
				return index;
			} else {
				index++;
			}
		}
		return -1;
	}

	private int gotoCR(byte[] content, int index) {
		while (index < content.length) {
			char c = (char) content[index];
			if (c == CR_MARK) {
				return index;
			} else {
				index++;
			}
		}
		return -1;
	}

	private int gotoColon(byte[] content, int index) {
		while (index < content.length) {
			char c = (char) content[index];
			if (c == COLON_MARK) {
				return index;
			} else {
				index++;
			}
		}
		return -1;
	}

	/**
	 * Reloads compressThreshold from configuration.
	 */
	public void init(MessageDispatcher comm) {
		loadConfig();
	}

	protected void loadConfig() {
		ConfigPreference preference = ConfigPreference.getInstance();
		// Read from the "communication" section, key "compressThreshold".
		this.compressThreshold = preference.getInt("communication", "compressThreshold", 1500);
	}

}
