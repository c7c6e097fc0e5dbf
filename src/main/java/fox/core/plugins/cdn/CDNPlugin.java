/*
 * Serves matching web-view requests from the CDN service instead of the network. On plugin
 * initialization the service is cleared, and each intercepted URL that the service matches is
 * opened as a stream and wrapped in a response.
 */
package fox.core.plugins.cdn;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.core.cdn.CDNService;
import fox.ninetales.FXPlugin;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNPlugin extends FXPlugin {

    private static Logger logger = LoggerFactory.getLogger(CDNPlugin.class);

    protected void pluginInitialize() {
        CDNService cdnService= CDNService.getInstance();
        cdnService.clear();
    }


    
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request){
        String url=request.getUrl().toString();
        CDNService cdnService= CDNService.getInstance();
        if(cdnService.match(url)){
            try {
                InputStream inputStream=cdnService.openURL(url);
                String mimeType=MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                // The MIME type is guessed from the URL's file extension, with text/html used when
                // none is known; the body is always declared as UTF-8.
                return new WebResourceResponse (mimeType==null?"text/html":mimeType,"UTF-8",inputStream);
            } catch (Exception e) {
                logger.error(e.getMessage(),e);                 
            }          
        }
        // Returning null lets the web view load the request normally, which also happens when
        // opening the stream throws.
        return null;
    }
    
}
