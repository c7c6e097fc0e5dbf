// Stands in for the Ninetales engine: the host activity's services (start activities, hand back their results).
package fox.ninetales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXInterface {
    private static Logger logger = LoggerFactory.getLogger(FXInterface.class);

    private final Activity activity;
    private final AtomicInteger requestCodes = new AtomicInteger(1);
    private final Map<Integer, FXIntentListener> listeners = new ConcurrentHashMap<>();

    public FXInterface(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    /** A fresh request code for invoke(int, Intent, FXIntentListener). */
    public int getRequestCode() {
        return requestCodes.getAndIncrement();
    }

    public void invoke(Intent intent) {
        activity.startActivity(intent);
    }

    public void invoke(int requestCode, Intent intent, FXIntentListener listener) {
        if (listener != null) {
            listeners.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /** Called by the host with an activity result; hands it to the listener of that request code. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FXIntentListener listener = listeners.remove(requestCode);
        if (listener == null) {
            logger.warn("no listener for request code {}", requestCode);
            return;
        }
        listener.onResult(requestCode, resultCode, data);
    }
}
