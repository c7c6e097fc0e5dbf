// Stands in for the Ninetales engine: the JS side of one plug-in call (receives what JS would receive).
package fox.ninetales;

import org.json.JSONObject;

public class FXCallbackContext {

    /** Receives each delivery of the call, as the engine would pass it to JS. */
    @FunctionalInterface
    public interface Listener {
        /** keepCallback: the call stays open (progress); message is a JSONObject or a String. */
        void onResult(FXCallbackContext context, FXPluginResult.Status status, Object message, boolean keepCallback);

        /** A JS event raised during the call (FXProxy.fireEvent). */
        default void onEvent(FXCallbackContext context, String eventName, String data) {
        }
    }

    private final String appName;
    private final boolean async;
    private final Listener listener;

    public FXCallbackContext(String appName, boolean async, Listener listener) {
        this.appName = appName;
        this.async = async;
        this.listener = listener;
    }

    public String getAppName() {
        return appName;
    }

    public boolean isAsync() {
        return async;
    }

    public void success(JSONObject result) {
        deliver(FXPluginResult.Status.SUCCESS, result, false);
    }

    void deliver(FXPluginResult.Status status, Object message, boolean keepCallback) {
        if (listener != null) {
            listener.onResult(this, status, message, keepCallback);
        }
    }

    void event(String eventName, String data) {
        if (listener != null) {
            listener.onEvent(this, eventName, data);
        }
    }
}
