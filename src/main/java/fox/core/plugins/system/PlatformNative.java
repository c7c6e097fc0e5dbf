/*
 * Serves application-level actions from the native bridge: quitting or restarting the process, and
 * reading the version name, version code or package details of this or another installed package
 * from the Android PackageManager. Each answer goes through the callback, and any exception
 * becomes an ERROR reply carrying its message.
 */
package fox.core.plugins.system;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.ninetales.FXPlatform;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformNative implements INative {

	private Logger logger = LoggerFactory.getLogger(PlatformNative.class);

	@Override
	public void call(String action, String param, ICallback callbackContext, Cite cite) {
		try {
			if ("shutdown".equalsIgnoreCase(action)) {
				// The activity is finished and the reply sent before System.exit, since nothing
				// after exit runs.
				FXPlatform.getInstance().getMainActivity().finish();
				callbackContext.callback(ICallback.SUCCESS, "");
				System.exit(0);
			} else if ("restart".equalsIgnoreCase(action)) {
				// Replies first here, before the activity is finished and the process exits.
				callbackContext.callback(ICallback.SUCCESS, "");
				Activity mainActivity = FXPlatform.getInstance().getMainActivity();
				mainActivity.finish();
				Context baseContext = mainActivity.getBaseContext();
				// Builds this app's own launch intent and has AlarmManager fire it 5 milliseconds
				// from now on the wall clock, so the app starts again after System.exit ends this
				// process.
				Intent intent = baseContext.getPackageManager().getLaunchIntentForPackage(baseContext.getPackageName());
				PendingIntent restartIntent = PendingIntent.getActivity(baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager mgr = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5, restartIntent);
				System.exit(0);
			} else if ("getAppVersionName".equalsIgnoreCase(action)) {
				Context context = FXPlatform.getInstance().getMainActivity();
				PackageManager pm = context.getPackageManager();
				String mainPkgName = context.getPackageName();
				PackageInfo mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
				callbackContext.callback(ICallback.SUCCESS, mainPkgInfo.versionName);
			} else if ("getAppVersionCode".equalsIgnoreCase(action)) {
				Context context = FXPlatform.getInstance().getMainActivity();
				PackageManager pm = context.getPackageManager();
				String mainPkgName = context.getPackageName();
				PackageInfo mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
				// versionCode is the integer field of PackageInfo, sent as a number rather than
				// text.
				callbackContext.callback(ICallback.SUCCESS, mainPkgInfo.versionCode);
			} else if ("getApkInfo".equalsIgnoreCase(action)) {
				getApkInfo(param, callbackContext);
			} else {
				callbackContext.callback(ICallback.ERROR, "unknown action");
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}

	}

	/**
	 * Reads version details for packageName, or for this app when it is null or blank. Success
	 * yields a JSON object with versionCode, versionName and packageName; Android's getPackageInfo
	 * throws NameNotFoundException for an unknown package, which the catch reports as an ERROR.
	 */
	public void getApkInfo(String packageName, ICallback callbackContext) {
		try {
			Context context = FXPlatform.getInstance().getMainActivity();
			PackageManager pm = context.getPackageManager();
			if (packageName == null || packageName.trim().length() == 0) {
				packageName = context.getPackageName();
			}
			PackageInfo mainPkgInfo = pm.getPackageInfo(packageName, 0);
			if (mainPkgInfo != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("versionCode", mainPkgInfo.versionCode);
				jsonObject.put("versionName", mainPkgInfo.versionName);
				jsonObject.put("packageName", packageName);
				callbackContext.callback(ICallback.SUCCESS, jsonObject);
			} else {
				callbackContext.callback(ICallback.ERROR, "package not found");
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}
}
