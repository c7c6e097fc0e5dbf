/*
 * Lets page scripts read and change the comm session tied to the calling app, and manage the
 * session manager's list of shared names. The main app works on the default session, and any other
 * app works on the session stored under its app name.
 */
package fox.core.plugins.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.util.JsonHelper;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionProxy extends FXProxy{

    private static Logger logger = LoggerFactory.getLogger(SessionProxy.class);

    @JavascriptInterface    
    public void setId(String id){
        FXAppType appType=getAppType();
        if(FXAppType.MAIN_APP.equals(appType)){
            // Unlike getId, this passes true and uses the result without a null check.
            Session session=SessionManager.getInstance().getDefault(true);
            session.setId(id);
        }else{
            String appName=getAppName();
            Session session=SessionManager.getInstance().get(appName,true);
            session.setId(id);
        }

    }
    
    @JavascriptInterface
    public String getId(){
        FXAppType appType=getAppType();
        if(FXAppType.MAIN_APP.equals(appType)){
            Session session=SessionManager.getInstance().getDefault(false);
            // A missing session yields an empty string instead of null.
            if(session==null)
                return "";
            return session.getId();
        }else{
            String appName=getAppName();
            Session session=SessionManager.getInstance().get(appName,false);
            if(session==null)
                return "";
            return session.getId();
        }
    }

    @JavascriptInterface
    public String remove(){
        String appName=getAppName();
        SessionManager.getInstance().remove(appName);
        return "";
    }
 
    @JavascriptInterface
    public void setShareNames(String names) {
        try {
            // names is JSON array text, and each element is read with optString. A parse failure
            // is logged and leaves the manager's names unchanged.
            JSONArray array = JsonHelper.parserArray(names);
            String[] shareNames = new String[array.length()];
            for (int i = 0; i < shareNames.length; i++) {
                shareNames[i] = array.optString(i);
            }
            SessionManager.getInstance().setShareNames(shareNames);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public JSONArray getShareNames() {
        // Copies the manager's names, in order, into a new JSON array for the page.
        String[] names = SessionManager.getInstance().getShareNames();
        JSONArray array = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            array.put(names[i]);
        }
        return array;
    }

    @JavascriptInterface
    public void addShareName(String name) {
        SessionManager.getInstance().addShareName(name);
    }

    @JavascriptInterface
    public void removeShareName(String name) {
        SessionManager.getInstance().removeShareName(name);
    }
    

}
