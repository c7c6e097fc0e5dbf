/*
 * Checks the platform natives that read version data. The test edits its own package info and
 * installs a second package in the shadow PackageManager. It then expects getAppVersionName,
 * getAppVersionCode and getApkInfo to report those values, and an unknown package or action to
 * answer ERROR.
 */
package fox.core.natives;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import fox.core.ICallback;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** shutdown and restart end the process with System.exit(0): not run here. */
public class PlatformNativeTest extends NativeTestBase {

	@Test
	public void versionsAndPackageInfoComeFromThePackageManager() throws Exception {
		PackageManager pm = activity.getPackageManager();
		// Editing the mutable package info changes what the manager reports for this app.
		PackageInfo own = shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName());
		own.versionName = "3.2.1";
		own.versionCode = 321;
		PackageInfo other = new PackageInfo();
		other.packageName = "fox.other";
		other.versionName = "7.0";
		other.versionCode = 70;
		shadowOf(pm).installPackage(other);

		assertEquals("3.2.1", nat("getAppVersionName", "").getString("data"));
		assertEquals(321, nat("getAppVersionCode", "").getInt("data"));
		JSONObject info = nat("getApkInfo", "").getJSONObject("data");
		assertEquals(activity.getPackageName() + " 3.2.1 321", info.getString("packageName") + " "
				+ info.getString("versionName") + " " + info.getInt("versionCode"));
		// A package name as the param selects another installed package, while an empty param
		// gives the app's own.
		info = nat("getApkInfo", "fox.other").getJSONObject("data");
		assertEquals("fox.other 7.0 70", info.getString("packageName") + " " + info.getString("versionName") + " "
				+ info.getInt("versionCode"));
	}

	@Test
	public void unknownPackageOrActionAnswersAnError() throws Exception {
		JSONObject r = nat("getApkInfo", "fox.none");
		assertEquals(ICallback.ERROR, r.getInt("code"));
		// For an unknown package the message is just the package name.
		assertEquals("fox.none", r.getString("message"));
		// getBattery is no registered action, and the message names the action.
		r = nat("getBattery", "");
		assertEquals(ICallback.ERROR, r.getInt("code"));
		assertEquals("the native[getBattery] not exist", r.getString("message"));
	}
}
