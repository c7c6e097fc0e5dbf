package fox.core.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Json操作辅助类
 */
public class JsonHelper {

	/**
	 * 判断参数传入的JSON对象是否为空对象
	 * @param str 待验证对象
	 * @return true/false
	 */
	public static boolean isNullObject(String str) {
		// null, blank, "undefined" and "null" (after trim, case-sensitive) all count as empty.
		if (str == null) {
			return true;
		}
		str = str.trim();
		if (str.length() == 0) {
			return true;
		}
		if ("undefined".equals(str)) {
			return true;
		}
		if ("null".equals(str)) {
			return true;
		}
		return false;
	}

	/**
	 * 解析JSON字符串为JSONObject对象
	 * @param param JSON字符串
	 * @return JSONObject对象
	 * @throws JSONException
	 */
	public static JSONObject parser(String param) throws JSONException {
		// Empty input gives a new empty object instead of an exception.
		if (isNullObject(param)) {
			return new JSONObject();
		}
		JSONTokener tokener = new JSONTokener(param);
		// Only the first value is read. A top-level value that is not an object, e.g. "[1]",
		// throws ClassCastException.
		return (JSONObject) tokener.nextValue();
	}

	/**
	 * 解析JSON数组字符串为JSONArray对象
	 * @param param JSON数组字符串
	 * @return JSONArray对象
	 * @throws JSONException
	 */
	public static JSONArray parserArray(String param) throws JSONException {
		if (isNullObject(param)) {
			return new JSONArray();
		}
		JSONTokener tokener = new JSONTokener(param);
		// A top-level value that is not an array throws ClassCastException.
		return (JSONArray) tokener.nextValue();
	}

	/**
	 * 获取指定名称的字符串值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 值
	 */
	public static String getValue(JSONObject jsonObj, String name, String defaultValue) {
		if (jsonObj != null) {
			// A missing key yields defaultValue; other values come back as their string form.
			return jsonObj.optString(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * 获取指定名称的整数值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 整数值
	 */
	public static int getValueAsInt(JSONObject jsonObj, String name, int defaultValue) {
		if (jsonObj != null) {
			// A missing or non-convertible value yields defaultValue.
			return jsonObj.optInt(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * 获取指定名称的长整数值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 长整数值
	 */
	public static long getValueAsLong(JSONObject jsonObj, String name, long defaultValue) {
		if (jsonObj != null) {
			return jsonObj.optLong(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * 获取指定名称的浮点值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 浮点值
	 */
	public static float getValueAsFloat(JSONObject jsonObj, String name, float defaultValue) {
		if (jsonObj != null) {
			// Narrowed from double, so precision beyond float is lost.
			return (float) jsonObj.optDouble(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * 获取指定名称的双精度浮点值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 双精度浮点值
	 */
	public static double getValueAsDouble(JSONObject jsonObj, String name, double defaultValue) {
		if (jsonObj != null) {
			return jsonObj.optDouble(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * 获取指定名称的布尔值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 布尔值
	 */
	public static boolean getValueAsBoolean(JSONObject jsonObj, String name, boolean defaultValue) {
		if (jsonObj != null) {
			return jsonObj.optBoolean(name, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * 获取指定名称的字符串数组JSON值
	 * @param jsonObj      JSON对象
	 * @param name         名称
	 * @param defaultValue 默认值
	 * @return 字符串数组JSON值
	 */
	public static String[] getValueAsStringArray(JSONObject jsonObj, String name, String[] defaultValue) {
		// A missing key or a non-array value returns defaultValue. Elements go through optString.
		if (jsonObj != null && jsonObj.optJSONArray(name) != null) {
			JSONArray value = jsonObj.optJSONArray(name);
			int len = value.length();
			String[] list = new String[len];
			for (int i = 0; i < len; i++) {
				list[i] = value.optString(i);
			}
			return list;
		}
		return defaultValue;
	}

	/**
	 * 将JSON字符串解析为Map对象
	 * @param param JSON字符串
	 * @return Map对象
	 * @throws JSONException
	 */
	public static Map<String, String> toMap(String param) throws JSONException {
		// Every value is flattened to a string, and nested objects become JSON text. An object
		// with no keys gives an empty map.
		JSONObject jsonObject = parser(param);
		JSONArray names = jsonObject.names();
		Map<String, String> map = new HashMap<String, String>();
		if (names == null) {
			return map;
		}
		int size = names.length();
		for (int i = 0; i < size; i++) {
			String key = names.getString(i);
			map.put(key, JsonHelper.getValue(jsonObject, key, ""));
		}
		return map;
	}

}
