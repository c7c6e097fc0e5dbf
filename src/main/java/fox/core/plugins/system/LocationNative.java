/*
 * Bridges location actions to the LocationService singleton: one toggles automatic location
 * updates and one fetches the current position and returns it as a JSON object with latitude and
 * longitude.
 */
package fox.core.plugins.system;

import android.location.Location;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.location.LocationService;
import fox.core.plugins.natives.INative;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationNative implements INative {

	private static Logger logger = LoggerFactory.getLogger(LocationNative.class);

	@Override
	public void call(String action, String param, final ICallback callbackContext, final Cite cite) {
		if ("setAutoUpdateLocation".equalsIgnoreCase(action)) {
			// Only the text true, in any case, enables updates; anything else, null included,
			// disables them.
			boolean enabled = "true".equalsIgnoreCase(param);
			LocationService.getInstance().setAutoUpdateLocation(enabled);
			callbackContext.callback(ICallback.SUCCESS, true);
		} else if ("getLocation".equalsIgnoreCase(action)) {
			// Adapter that turns the service's result into the bridge reply; on SUCCESS the data
			// is cast to an Android Location, and a failed cast or JSON error comes back as an
			// ERROR message.
			ICallback locationCallback = new ICallback() {

				@Override
				public void callback(int code, Object data) {
					try {
						if (code == ICallback.SUCCESS) {
							Location location = (Location) data;
							double latitude = location.getLatitude();
							double longitude = location.getLongitude();
							JSONObject json = new JSONObject();
							json.put("latitude", latitude);
							json.put("longitude", longitude);
							callbackContext.callback(ICallback.SUCCESS, json);
						} else {
							callbackContext.callback(ICallback.ERROR, "can not get location information");
						}
					} catch (Exception e) {
						callbackContext.callback(ICallback.ERROR, e.getMessage());
					}
				}

			};
			LocationService.getInstance().getLocation(locationCallback);
		} else {
			callbackContext.callback(ICallback.ERROR, "unknown action");
		}
	}
}
