/*
 * Tests the network natives. The local IP and MAC are checked against the host's own interfaces,
 * and checkWifi follows the Wi-Fi state set on WifiManager. openWifi answers only after the
 * settings screen it started returns.
 */
package fox.core.natives;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import fox.core.ICallback;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkNativeTest extends NativeTestBase {

	@Test
	public void localAddressesAndWifi() throws Exception {
		String ip = nat("getLocalIP", "").getString("data");
		InetAddress address = InetAddress.getByName(ip);
		assertTrue(ip, ip.equals("127.0.0.1") || !address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) != null);

		List<String> macs = new ArrayList<>();
		// Collects the six-byte hardware addresses of non-loopback interfaces in lowercase colon
		// form.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] b = ni.getHardwareAddress();
			if (!ni.isLoopback() && b != null && b.length == 6) {
				macs.add(String.format("%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]));
			}
		}
		String mac = nat("getLocalMac", "").getString("data");
		// On a host with no such interface, only the format of the MAC is checked.
		assertTrue(mac + " in " + macs, macs.isEmpty() ? mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}") : macs.contains(mac));

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		assertFalse(nat("checkWifi", "").getBoolean("data"));
		wifi.setWifiEnabled(true);
		assertTrue(nat("checkWifi", "").getBoolean("data"));
	}

	@Test
	public void openWifiAnswersWhenTheSettingsReturn() throws Exception {
		Calls calls = start("openWifi", "");
		// openWifi starts the Wi-Fi settings for a result, and nothing is answered before that
		// result arrives.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
		assertTrue(calls.results.isEmpty());

		// Even a cancelled return answers SUCCESS.
		fx.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		JSONObject r = calls.await();
		assertEquals(ICallback.SUCCESS, r.getInt("code"));
	}
}
