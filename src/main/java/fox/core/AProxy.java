/*
 * Proxy base that applies the same lookup using its own app type and name: the main app gets the
 * default HTTP requester, others get one keyed by name.
 */
package fox.core;

import fox.core.comm.http.HttpRequester;
import fox.core.resource.FileAccessor;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;

public class AProxy extends FXProxy {

    protected HttpRequester getHttpRequester() {
        if (FXAppType.MAIN_APP.equals(getAppType())) {
            return HttpRequester.getDefault();
        }
        return HttpRequester.get(getAppName());
    }

    protected FileAccessor getFileAccessor() {
        return FileAccessor.get(getAppName());
    }
}
