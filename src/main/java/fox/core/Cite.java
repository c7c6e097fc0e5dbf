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
    
    public HttpRequester getHttpRequester() {  
        FXAppType appType = getAppType();
        if (FXAppType.MAIN_APP.equals(appType)) {
            return HttpRequester.getDefault();
        }
        String appName = getAppName();
        return HttpRequester.get(appName);
    }

    public FileAccessor getFileAccessor() {
        String appName = getAppName();
        return FileAccessor.get(appName);
    }
}
