// Stands in for the Ninetales engine: which app a web view shows.
package fox.ninetales.engine;

public class FXBridge {
    private final String appName;
    private final FXWebView webView;

    public FXBridge(String appName, FXWebView webView) {
        this.appName = appName;
        this.webView = webView;
    }

    public String getAppName() {
        return appName;
    }

    public FXWebView getWebView() {
        return webView;
    }
}
