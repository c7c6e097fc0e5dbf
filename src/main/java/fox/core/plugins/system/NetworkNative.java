/*
 * Answers network queries from the native bridge, local IP and MAC address, a Wi-Fi check and a
 * request to open Wi-Fi, by calling NetworkUtil and passing each result to the callback, with any
 * exception logged and returned as an ERROR.
 */
package fox.core.plugins.system;

import android.content.Context;
import android.content.Intent;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.NetworkUtil;
import fox.ninetales.FXPlatform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkNative implements INative {

	private Logger logger = LoggerFactory.getLogger(NetworkNative.class);

	@Override
	public void call(String action, String param, ICallback callbackContext, Cite cite) {
		try {
			if ("getLocalIP".equalsIgnoreCase(action)) {
				callbackContext.callback(ICallback.SUCCESS, NetworkUtil.getLocalIP());
			} else if ("getLocalMac".equalsIgnoreCase(action)) {
				// The MAC lookup needs a Context, taken from the platform's main activity.
				Context context = FXPlatform.getInstance().getMainActivity();
				callbackContext.callback(ICallback.SUCCESS, NetworkUtil.getLocalMac(context));
			} else if ("checkWifi".equalsIgnoreCase(action)) {
				callbackContext.callback(ICallback.SUCCESS, NetworkUtil.checkWifi());
			} else if ("openWifi".equalsIgnoreCase(action)) {
				// Completion reports SUCCESS with an empty string whatever request and response
				// codes come back.
				NetworkUtil.openWifi((int requestCode, int responseCode, Intent intent) -> {
					callbackContext.callback(ICallback.SUCCESS, "");
				});
			} else {
				callbackContext.callback(ICallback.ERROR, "unknown action");
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}

	}
}
