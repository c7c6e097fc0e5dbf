/*
 * Encrypts and decrypts strings for the JavaScript side with a cipher chosen by algorithm name and
 * built from a password. encrypt turns UTF-8 text into a hex string and decrypt reverses that, so
 * decrypt expects hex made by encrypt with the same algorithm and password. Both methods wrap the
 * result or error as a code, message and data JSON object, returned directly on synchronous calls
 * or sent through the plugin callback on asynchronous ones.
 */
package fox.core.plugins.security;

import fox.core.ICallback;
import fox.core.security.CipherFactory;
import fox.core.security.ICipher;
import fox.core.util.ByteUtil;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherProxy extends FXProxy {
	
	private static Logger logger = LoggerFactory.getLogger(CipherProxy.class);

	private String encoding = "UTF-8";

	/**
	 * A null message or null data becomes an empty string, and data is stored as its toString
	 * text; if building the object fails, an empty JSON object is returned instead.
	 */
	private JSONObject createJsonResult(int code, String message, Object data) {
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("code", code);
			jsonObj.put("message", message == null ? "" : message);
			jsonObj.put("data", data == null ? "" : data.toString());
			return jsonObj;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return new JSONObject();
		}
	}

	@JavascriptInterface
	public JSONObject encrypt(String algorithm, String password, String content) {
		// Read once up front so the success and error paths agree on whether to return the result
		// or send it through callback, in which case only an empty object is returned.
		boolean async = isAsync();
		try {
			// The password becomes key bytes as GBK, while the content uses the UTF-8 encoding
			// field.
			byte[] keyBytes = password.getBytes("GBK");
			ICipher cipher = CipherFactory.get(algorithm, keyBytes);
			byte[] srcBytes = content.getBytes(encoding);
			byte[] resBytes = cipher.encrypt(srcBytes);
			String res = ByteUtil.bytes2Hex(resBytes);
			JSONObject jsonObject = createJsonResult(ICallback.SUCCESS, "", res);
			if (!async) {
				return jsonObject;
			}
			callback(FXPluginResult.Status.SUCCESS, jsonObject);
			return new JSONObject();
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			JSONObject jsonObject = createJsonResult(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

	@JavascriptInterface
	public JSONObject decrypt(String algorithm, String password, String content) {
		boolean async = isAsync();
		try {
			byte[] keyBytes = password.getBytes("GBK");
			ICipher cipher = CipherFactory.get(algorithm, keyBytes);
			byte[] srcBytes = ByteUtil.hex2Bytes(content);
			byte[] resBytes = cipher.decrypt(srcBytes);
			String res = new String(resBytes, encoding);
			JSONObject jsonObject = createJsonResult(ICallback.SUCCESS, "", res);
			if (!async) {
				return jsonObject;
			}
			callback(FXPluginResult.Status.SUCCESS, jsonObject);
			return new JSONObject();
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			JSONObject jsonObject = createJsonResult(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

}
