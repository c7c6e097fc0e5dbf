package fox.core.example;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.device.IDevice;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The example app's device driver (declared in assets/extensions/app.xml), called as
 * DeviceProxy.call(type, action, param): echo (param as given), reverse (param reversed),
 * sum (param is a JSON array of numbers; each running total is a progress result, then the sum).
 */
public class ExampleDevice implements IDevice {

    @Override
    public void call(String type, String action, String param, ICallback callback, Cite cite) {
        if ("echo".equals(action)) {
            callback.callback(ICallback.SUCCESS, param);
        } else if ("reverse".equals(action)) {
            // StringBuilder.reverse keeps surrogate pairs together.
            callback.callback(ICallback.SUCCESS, new StringBuilder(param).reverse().toString());
        } else if ("sum".equals(action)) {
            try {
                JSONArray numbers = new JSONArray(param);
                double sum = 0;
                for (int i = 0; i < numbers.length(); i++) {
                    // A failure here comes after the progress results for the earlier numbers. For
                    // [1,2,3] the progress results are 1, 3, 6 and then SUCCESS 6. An empty array
                    // answers SUCCESS 0 with no progress.
                    sum += numbers.getDouble(i);
                    callback.callback(ICallback.PROCESSING, sum);
                }
                callback.callback(ICallback.SUCCESS, sum);
            } catch (JSONException e) {
                callback.callback(ICallback.ERROR, "sum needs a JSON array of numbers: " + e.getMessage());
            }
        } else {
            // A null action also ends here.
            callback.callback(ICallback.ERROR, String.format("unknown action[%s] of device %s", action, type));
        }
    }
}
