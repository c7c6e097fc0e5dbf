// Stands in for the Ninetales engine: an action plug-in (execute / syncExecute) with web-view hooks.
package fox.ninetales;

import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.ninetales.engine.FXWebView;

public class FXPlugin {
    private FXWebView webView;

    public FXPlugin() {
    }

    /** Host side: binds the plug-in to its web view (initialize does it too). */
    public void bind(FXWebView webView) {
        this.webView = webView;
    }

    /** Called once by the host: binds, then pluginInitialize(). */
    public void initialize(FXInterface fxInterface, FXWebView rootWebView) {
        bind(rootWebView);
        pluginInitialize();
    }

    protected void pluginInitialize() {
    }

    /** An asynchronous JS call; the return value is the synchronous result. */
    public Object execute(String action, FXArgs args, FXCallbackContext callbackContext) {
        return null;
    }

    public Object syncExecute(String action, FXArgs args) {
        return null;
    }

    public void onConsoleMessage(ConsoleMessage consoleMessage) {
    }

    /** Lets the plug-in answer a web-view request; null lets it through. */
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        return null;
    }

    protected FXWebView getWebView() {
        return webView;
    }
}
