/*
 * Plugin base that picks per-app services: the main app uses the default HTTP requester, any other
 * app gets the one looked up by its name, and file access is always looked up by name.
 */
package fox.core;

import fox.core.comm.http.HttpRequester;
import fox.core.resource.FileAccessor;
import fox.ninetales.FXPlugin;
import fox.ninetales.engine.FXAppType;

public class APlugin extends FXPlugin {
    protected HttpRequester getHttpRequester(FXAppType appType, String appName) {
        if (FXAppType.MAIN_APP.equals(appType)) {
            return HttpRequester.getDefault();
        }
        return HttpRequester.get(appName);
    }
    
    protected FileAccessor getFileAccessor(FXAppType appType, String appName) {
        return FileAccessor.get(appName);
    }
}
