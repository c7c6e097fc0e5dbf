// Stands in for the Ninetales engine: the bridges of the open web views.
package fox.ninetales.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FXBridgeSet {
    private static final FXBridgeSet instance = new FXBridgeSet();

    private final Map<FXWebView, FXBridge> bridges = new ConcurrentHashMap<>();

    public static FXBridgeSet getInstance() {
        return instance;
    }

    /** Registers a bridge under its web view (host side). */
    public void put(FXBridge bridge) {
        bridges.put(bridge.getWebView(), bridge);
    }

    /** Bridge of the web view, or null. */
    public FXBridge get(FXWebView webView) {
        return webView == null ? null : bridges.get(webView);
    }
}
