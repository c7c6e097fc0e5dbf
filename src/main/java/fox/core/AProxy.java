package fox.core;

import fox.core.comm.http.HttpRequester;
import fox.core.resource.FileAccessor;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;

public class AProxy extends FXProxy {

    protected HttpRequester getHttpRequester() {
        FXAppType appType = getAppType();
        if (FXAppType.MAIN_APP.equals(appType)) {
            return HttpRequester.getDefault();
        }
        String appName = getAppName();
        return HttpRequester.get(appName);
    }

    protected FileAccessor getFileAccessor() {
        String appName = getAppName();
        return FileAccessor.get(appName);
    }
}
