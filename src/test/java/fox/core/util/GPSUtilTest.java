/*
 * Checks GPSUtil against Robolectric's location-manager shadow. isOPen is false only when both the
 * GPS and network providers are off, and true when either one is on. openGPS starts the
 * location-source settings screen for a result, and a result delivered through fx.onActivityResult
 * reaches its callback as the request code and result code.
 */
package fox.core.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import fox.core.FoxTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** GPS state and the location settings. */
public class GPSUtilTest extends FoxTestBase {

	@Test
	public void isOpenAnswersTheProvidersAndOpenGPSHandsBackTheSettingsResult() {
		LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager location = shadowOf(manager);
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertFalse(GPSUtil.isOPen());
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(GPSUtil.isOPen());
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(GPSUtil.isOPen());

		List<String> results = new ArrayList<>();
		GPSUtil.openGPS((requestCode, resultCode, intent) -> results.add(requestCode + ":" + resultCode));
		// The request code is taken from the started intent, so the test holds whatever code
		// openGPS chooses.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
		fx.onActivityResult(started.requestCode, Activity.RESULT_OK, null);
		assertEquals(List.of(started.requestCode + ":" + Activity.RESULT_OK), results);
	}
}
