/*
 * Checks the location natives against the simulated LocationManager. getLocation answers the
 * device position once permission is held. setAutoUpdateLocation decides whether later fixes
 * replace the stored one, and a declined permission request answers an error.
 */
package fox.core.natives;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import fox.core.ICallback;
import fox.core.util.permission.PermissionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationNativeTest extends NativeTestBase {

	private void simulate(ShadowLocationManager manager, double latitude, double longitude) {
		// The GPS and network providers both get the same fix stamped with the current time, so
		// whichever provider the native uses sees it.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			manager.simulateLocation(location);
		}
	}

	@Test
	public void getLocationAnswersTheDeviceLocationAndAutoUpdateFollowsIt() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager manager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));

		// The call stays pending until a fix is simulated.
		Calls calls = start("getLocation", "");
		simulate(manager, 31.23, 121.47);
		JSONObject data = calls.await().getJSONObject("data");
		assertEquals(31.23, data.getDouble("latitude"), 1e-9);
		assertEquals(121.47, data.getDouble("longitude"), 1e-9);

		// With auto update on, a new fix replaces the stored one once the main looper has run.
		assertEquals(true, nat("setAutoUpdateLocation", "true").getBoolean("data"));
		simulate(manager, 39.9, 116.4);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(39.9, nat("getLocation", "").getJSONObject("data").getDouble("latitude"), 1e-9);

		nat("setAutoUpdateLocation", "false");
		// After auto update is turned off, this fix is ignored and getLocation keeps 39.9.
		simulate(manager, 22.5, 114.1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(39.9, nat("getLocation", "").getJSONObject("data").getDouble("latitude"), 1e-9);
	}

	@Test
	public void declinedPermissionAnswersTheError() throws Exception {
		// No location permission is granted here, so the call requests both, and two denials
		// answer the error.
		Calls calls = start("getLocation", "");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		JSONObject r = calls.await();
		assertEquals(ICallback.ERROR, r.getInt("code"));
		assertEquals("can not get location information", r.getString("message"));
	}
}
