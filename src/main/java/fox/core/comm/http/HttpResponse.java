/*
 * Holds a response's status code, body bytes, body encoding and ordered header list, and offers
 * lookups over the headers. Repeated headers are kept as separate items. Single lookups return the
 * first match, while the map and JSON views join repeats with ";".
 */
package fox.core.comm.http;

import fox.core.util.http.Item;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponse {
	private static Logger logger = LoggerFactory.getLogger(HttpResponse.class);

	public int code;

	public byte[] data;

	public String encoding;

	private List<Item> headers = new ArrayList<Item>();

	public HttpResponse(int code, byte[] data, String encoding, List<Item> headers) {
		this.code = code;
		this.data = data;
		this.encoding = encoding;

		this.headers = headers;
	}

	/**
	 * Case-insensitive; returns the first matching value, or null when nothing matches or the key
	 * is null.
	 */
	public String getResponseProperty(String key) {
		if (key == null)
			return null;
		int size = headers.size();
		for (int i = 0; i < size; i++) {
			Item item = headers.get(i);
			if (key.equalsIgnoreCase(item.key)) {
				return item.value;
			}
		}
		return null;
	}

	public String[] getResponseProperties(String key) {
		if (key == null)
			return null;
		List<String> list = new ArrayList<String>();
		int size = headers.size();
		for (int i = 0; i < size; i++) {
			Item item = headers.get(i);
			if (key.equalsIgnoreCase(item.key)) {
				list.add(item.value);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Unlike the lookups above, names are compared case-sensitively, so "Set-Cookie" and
	 * "set-cookie" both appear.
	 */
	public String[] getResponsePropertyNames() {
		List<String> list = new ArrayList<String>();
		int size = headers.size();
		for (int i = 0; i < size; i++) {
			Item item = headers.get(i);
			if (list.indexOf(item.key) == -1) {
				list.add(item.key);
			}
		}
		return list.toArray(new String[0]);
	}

	public Map<String, String> getResponseHeaders() {
		Map<String, String> map = new HashMap<String, String>();
		int size = headers.size();
		for (int i = 0; i < size; i++) {
			Item item = headers.get(i);
			// For example, two "Vary" items "A" and "B" become "A;B", while keys that differ only
			// in case stay separate.
			String props = map.get(item.key);
			if (props == null) {
				map.put(item.key, item.value);
			} else {
				props += ";";
				props += item.value;

				map.put(item.key, props);
			}
		}
		return map;
	}

	public JSONObject getResponseHeadersAsJson() {
		JSONObject json = new JSONObject();

		int size = headers.size();
		for (int i = 0; i < size; i++) {
			try {
				Item item = headers.get(i);
				// The null default tells an absent key apart from a present one. A failing item is
				// logged and skipped so the other headers still appear.
				String props = json.optString(item.key, null);
				if (props == null) {
					json.put(item.key, item.value);
				} else {
					props += ";";
					props += item.value;

					json.put(item.key, props);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return json;
	}

	public int getCode() {
		return code;
	}

	public String getEncoding() {
		return encoding;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Decodes with the stored encoding name; a null body yields null.
	 */
	public String getDataAsString() throws UnsupportedEncodingException {
		if (data == null)
			return null;

		return new String(data, encoding);
	}
}
