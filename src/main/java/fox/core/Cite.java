/*
 * Holds an app's name, type and web view, and hands out that app's HTTP requester and file
 * accessor by the same rule the plugin and proxy bases use.
 */
package fox.core;

import fox.core.comm.http.HttpRequester;
import fox.core.resource.FileAccessor;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXWebView;

public class Cite {
    private String appName;
    
    private FXAppType appType;
    
    private FXWebView webView;
    
    public Cite(String appName, FXAppType appType, FXWebView webView) {
        this.appName = appName;
        this.appType = appType;
        this.webView = webView;
    }
    
    public String getAppName() {
        return appName;
    }
    
    public FXAppType getAppType() {
        return appType;
    }
    
    /**
     * The main app shares the default requester, and every other app gets the one registered under
     * its name.
     */
    public HttpRequester getHttpRequester() {  
        if (FXAppType.MAIN_APP.equals(getAppType())) {
            return HttpRequester.getDefault();
        }
        return HttpRequester.get(getAppName());
    }

    public FileAccessor getFileAccessor() {
        return FileAccessor.get(getAppName());
    }
}
