/*
 * Builds the JSON envelope returned to callers, holding code, message and data, optionally merged
 * with extra top-level fields; any failure is logged and yields an empty object.
 */
package fox.core.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonResult {

	private static Logger logger = LoggerFactory.getLogger(JsonResult.class);

	/**
	 * 包装结果
	 * @param code    代码
	 * @param message 消息
	 * @param data    数据
	 * @return 包装内容
	 */
	public static JSONObject wrap(int code, String message, Object data) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			// Null message or data become empty strings so each key is present, since org.json
			// drops a key put with null.
			jsonObj.put("message", (message == null) ? "" : message);
			jsonObj.put("data", (data == null) ? "" : data);
			return jsonObj;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new JSONObject();
		}
	}

	/**
	 * 包装结果
	 * @param code    代码
	 * @param message 消息
	 * @param data    数据
	 * @param extra   额外数据
	 * @return 包装内容
	 */
	public static JSONObject wrap(int code, String message, Object data, JSONObject extra) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("message", (message == null) ? "" : message);
			jsonObj.put("data", (data == null) ? "" : data);
			if (extra != null) {
				JSONArray names = extra.names();
				int size = (names == null) ? 0 : names.length();
				for (int i = 0; i < size; i++) {
					String key = names.getString(i);
					// Extra values are copied as strings, so numbers or nested objects become
					// text, and a key such as "code" overwrites the field set above.
					jsonObj.put(key, extra.optString(key, ""));
				}
			}
			return jsonObj;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new JSONObject();
		}
	}

}
