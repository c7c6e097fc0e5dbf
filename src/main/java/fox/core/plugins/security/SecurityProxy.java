/*
 * Encrypts and decrypts strings for the JavaScript side with the public cipher held by the
 * application's SecurityManager, so callers pass only the content. encrypt turns UTF-8 text into
 * hex and decrypt expects hex back. The JsonResult wrapper is returned directly on synchronous
 * calls and sent through the plugin callback on asynchronous ones, with an empty object returned
 * instead.
 */
package fox.core.plugins.security;

import fox.core.ICallback;
import fox.core.security.ICipher;
import fox.core.util.ByteUtil;
import fox.core.util.JsonResult;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(SecurityProxy.class);

	private String encoding = "UTF-8";

	@JavascriptInterface
	public JSONObject encrypt(String content) {
		boolean async = isAsync();
		try {
			// Fully qualified so it is not taken for java.lang.SecurityManager, which every Java
			// file imports implicitly.
			ICipher cipher = fox.core.security.SecurityManager.getInstance().getPublicCipher();
			byte[] srcBytes = content.getBytes(encoding);
			byte[] resBytes = cipher.encrypt(srcBytes);
			String hex = ByteUtil.bytes2Hex(resBytes);
			JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", hex);
			if (!async) {
				return jsonObject;
			}
			callback(FXPluginResult.Status.SUCCESS, jsonObject);
			return new JSONObject();
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

	@JavascriptInterface
	public JSONObject decrypt(String content) {
		boolean async = isAsync();
		try {
			ICipher cipher = fox.core.security.SecurityManager.getInstance().getPublicCipher();
			// The same public cipher serves both directions; content has to be hex, as produced by
			// encrypt.
			byte[] srcBytes = ByteUtil.hex2Bytes(content);
			byte[] resBytes = cipher.decrypt(srcBytes);
			String str = new String(resBytes, encoding);
			JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", str);
			if (!async) {
				return jsonObject;
			}
			callback(FXPluginResult.Status.SUCCESS, jsonObject);
			return new JSONObject();
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
			if (async) {
				callback(FXPluginResult.Status.ERROR, jsonObject);
				return new JSONObject();
			}
			return jsonObject;
		}
	}

}
