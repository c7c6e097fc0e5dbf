// Stands in for the Ninetales engine: an object whose @JavascriptInterface methods an app's JS calls.
package fox.ninetales;

import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXWebView;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FXProxy {
    private static Logger logger = LoggerFactory.getLogger(FXProxy.class);

    private String appName;
    private FXAppType appType;
    private FXWebView webView;
    private FXInterface fxInterface;
    private volatile FXCallbackContext callbackContext;

    public FXProxy() {
    }

    /** Host side: binds the proxy to its app, web view and host interface (before pluginInitialize). */
    public void bind(String appName, FXAppType appType, FXWebView webView, FXInterface fxInterface) {
        this.appName = appName;
        this.appType = appType;
        this.webView = webView;
        this.fxInterface = fxInterface;
    }

    /** Host side: the context of the JS call about to be made; later deliveries go to it. */
    public void setCallbackContext(FXCallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void pluginInitialize() {
    }

    protected boolean isAsync() {
        FXCallbackContext context = callbackContext;
        return context != null && context.isAsync();
    }

    protected void success(JSONObject result) {
        deliver(FXPluginResult.Status.SUCCESS, result, false);
    }

    protected void error(JSONObject result) {
        deliver(FXPluginResult.Status.ERROR, result, false);
    }

    /** An intermediate result; the call stays open. */
    protected void process(JSONObject result) {
        deliver(FXPluginResult.Status.SUCCESS, result, true);
    }

    protected void callback(FXPluginResult.Status status, JSONObject result) {
        deliver(status, result, false);
    }

    protected void callback(boolean keepCallback, FXPluginResult.Status status, String result) {
        deliver(status, result, keepCallback);
    }

    protected void fireEvent(String eventName, String data) {
        FXCallbackContext context = callbackContext;
        if (context == null) {
            logger.warn("event {} dropped: no callback context", eventName);
            return;
        }
        context.event(eventName, data);
    }

    private void deliver(FXPluginResult.Status status, Object result, boolean keepCallback) {
        FXCallbackContext context = callbackContext;
        if (context == null) {
            logger.warn("result dropped: no callback context ({} {})", status, result);
            return;
        }
        context.deliver(status, result, keepCallback);
    }

    protected String getAppName() {
        return appName;
    }

    protected FXAppType getAppType() {
        return appType;
    }

    protected FXWebView getWebView() {
        return webView;
    }

    protected FXInterface getFxInterface() {
        return fxInterface;
    }
}
