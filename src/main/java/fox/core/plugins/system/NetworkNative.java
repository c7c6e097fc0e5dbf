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
				String s = NetworkUtil.getLocalIP();
				callbackContext.callback(ICallback.SUCCESS, s);
			} else if ("getLocalMac".equalsIgnoreCase(action)) {
				Context context = FXPlatform.getInstance().getMainActivity();
				String s = NetworkUtil.getLocalMac(context);
				callbackContext.callback(ICallback.SUCCESS, s);
			} else if ("checkWifi".equalsIgnoreCase(action)) {
				boolean res = NetworkUtil.checkWifi();
				callbackContext.callback(ICallback.SUCCESS, res);
			} else if ("openWifi".equalsIgnoreCase(action)) {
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
