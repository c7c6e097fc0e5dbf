// Stands in for the Ninetales engine: the platform singleton (main activity and host interface).
package fox.ninetales;

import android.app.Activity;
import android.content.Context;

public class FXPlatform {
    private static final FXPlatform instance = new FXPlatform();

    private volatile Activity mainActivity;
    private volatile FXInterface fxInterface;

    public static FXPlatform getInstance() {
        return instance;
    }

    /** Called by the host once its main activity exists. */
    public void setup(Activity mainActivity, FXInterface fxInterface) {
        this.mainActivity = mainActivity;
        this.fxInterface = fxInterface;
    }

    public Context getContext() {
        return mainActivity == null ? null : mainActivity.getApplicationContext();
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public FXInterface getInterface() {
        return fxInterface;
    }
}
