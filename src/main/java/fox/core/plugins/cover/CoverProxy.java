/*
 * Lets page scripts show a loading cover: open returns LoadingDialog's key string, and close
 * passes that key back to LoadingDialog.close.
 */
package fox.core.plugins.cover;

import fox.core.loading.LoadingDialog;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

public class CoverProxy extends FXProxy {
    
    @JavascriptInterface    
    public String open() {
        return LoadingDialog.open();
    }
    
    @JavascriptInterface
    public void close(String key) {
        LoadingDialog.close(key);
    }
}
