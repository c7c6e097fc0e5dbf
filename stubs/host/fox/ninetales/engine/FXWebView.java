// Stands in for the Ninetales engine: the web view an app runs in (a plain holder here, no real WebView).
package fox.ninetales.engine;

import android.content.Context;

public class FXWebView {
    private final Context context;

    public FXWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
