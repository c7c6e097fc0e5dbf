/*
 * Checks the telephony natives. getIMEI, getIMSI and getNumber read the shadow TelephonyManager
 * once the phone permission is granted. callPhone starts ACTION_CALL with a number, or the dial
 * pad without one, and answers once the call state goes offhook and then idle. Each denied
 * permission answers its own error message.
 */
package fox.core.natives;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import fox.core.ICallback;
import fox.core.util.permission.PermissionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TelephonyNativeTest extends NativeTestBase {

	/** The host hands back the user's answer to the permission request the call made. */
	private void answer(boolean grant) {
		// Idles the main looper first so the request made by the call can be read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (grant) {
			// The grant is also recorded in the shadow, so the later getIMSI and getNumber calls
			// find the permission already held.
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
	}

	@Test
	public void phoneStateAnswersWithPermissionAndCallStartsTheDialer() throws Exception {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId("860000000000001");
		tm.setSubscriberId("460001234567890");
		tm.setLine1Number("13800000000");

		// getIMEI asks for permission first and answers the device id after the grant.
		Calls calls = start("getIMEI", "");
		answer(true);
		assertEquals("860000000000001", calls.await().getString("data"));
		assertEquals("460001234567890", nat("getIMSI", "").getString("data"));
		assertEquals("13800000000", nat("getNumber", "").getString("data"));

		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// With CALL_PHONE held and a number given, callPhone dials straight away with ACTION_CALL
		// to tel:10086.
		calls = start("callPhone", "{number:'10086'}");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:10086", intent.getAction() + " " + intent.getData());
		// the call ends (Android reports no number for an outgoing call), then the dial pad's call ends
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
		// With no number it opens the dial pad and answers after the same offhook-then-idle pair.
		calls = start("callPhone", "");
		assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
		tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		tm.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
	}

	@Test
	public void declinedPermissionsAnswerTheirErrors() throws Exception {
		Calls calls = start("getIMSI", "");
		answer(false);
		JSONObject r = calls.await();
		assertEquals(ICallback.ERROR, r.getInt("code"));
		assertEquals("无权限访问电话模块", r.getString("message"));

		// callPhone's denial answers its own message, separate from the phone-state denial above.
		calls = start("callPhone", "{number:'10086'}");
		answer(false);
		assertEquals("无权限打电话", calls.await().getString("message"));
	}
}
