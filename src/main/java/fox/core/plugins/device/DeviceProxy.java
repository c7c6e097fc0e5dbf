/*
 * Exposes the device manager to page scripts. Each query method wraps its result or error with
 * JsonResult. It returns the wrapped result directly, or, when the call is asynchronous, sends it
 * through the success or error callback and returns an empty object. call forwards a device
 * request along with a cite for the calling app and a callback that turns SUCCESS, PROCESSING and
 * other codes into success, progress and error messages.
 */
package fox.core.plugins.device;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.util.JsonResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceProxy extends FXProxy {

    private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

    
    
    @Override
    public void pluginInitialize() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        // Calling reset before init makes the manager reload extensions and rebuild its maps each
        // time the plugin initializes, instead of keeping an earlier load.
        deviceManager.reset();
        deviceManager.init();           
    }
    

    /**
     * 
     * {
     * '01':{
     *          type:'01',
     *          typeName:'xxxx',
     *          devices:[
     *          {
                     devId:'01000001',
     *               devName:'xxxx'  
     *           },
     *          {
                     devId:'01999999',
     *               devName:'xxxx'  
     *           },   
     *           ]
     *        
     *      },
     **
     *  '02':{
     *          type:'02',
     *          typeName:'xxxx',
     *          devices:[
     *          {
                     devId:'02000001',
     *               devName:'xxxx'  
     *           },
     *          {
                     devId:'02999999',
     *               devName:'xxxx'  
     *           },   
     *           ]
     *        
     *      },
     * }
     */
    @JavascriptInterface
    public JSONObject getDeviceConfig() {
        // The structure shown above becomes the data field of the wrapped result; in async mode
        // the caller receives it only through the callback.
        boolean async = isAsync();
        DeviceManager deviceManager = DeviceManager.getInstance();

        try {
            JSONObject devConfig = deviceManager.getDeviceConfig();
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", devConfig);
            if (!async) {
                return jsonObject;
            } else {
                success(jsonObject);
                // This empty object is a placeholder, since the real result travels through
                // success.
                return new JSONObject();
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            // Error results carry the exception message and an empty data field.
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                error(jsonObject);
                return new JSONObject();
            }
            return jsonObject;
        }
    }
    
    /**
     * {"type":"devId"}
     */

    @JavascriptInterface
    public JSONObject getDeviceMap() {
        boolean async = isAsync();
        try {
            // The returned object maps each type to its device id, with custom entries overriding
            // defaults.
            JSONObject devJson = DeviceManager.getInstance().getDeviceMap();
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", devJson);
            if (!async) {
                return jsonObject;
            } else {
                success(jsonObject);
                return new JSONObject();
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            logger.error(e.getMessage(), e);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                error(jsonObject);
                return new JSONObject();
            }
            return jsonObject;
        }
    }

    @JavascriptInterface
    public JSONObject setDeviceMap(String data) {
        boolean async = isAsync();
        DeviceManager deviceManager = DeviceManager.getInstance();
        try {
            deviceManager.setDeviceMap(data);
            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", "");
            if (!async) {
                return jsonObject;
            } else {
                success(jsonObject);
                return new JSONObject();
            }
        } catch (JSONException e) {
            String errorMsg = e.getMessage();
            logger.error(e.getMessage(), e);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");
            if (async) {
                error(jsonObject);
                return new JSONObject();
            }
            return jsonObject;
        }
    }

    @JavascriptInterface
    public void call(String type, String action, String param) {
        DeviceManager deviceManager = DeviceManager.getInstance();

        // Each code the device reports is wrapped with JsonResult and routed by its value: SUCCESS
        // to success, PROCESSING to process, and everything else to error.
        ICallback fn = (code, data) -> {
            if (code == ICallback.SUCCESS) {
                JSONObject jsonObject = JsonResult.wrap(code, "", data);
                success(jsonObject);
            } else if (code == ICallback.PROCESSING) {
                // progress notification
                JSONObject jsonObject = JsonResult.wrap(code, "", data);
                process(jsonObject);
            } else {
                // For errors, the data becomes the message text, or empty when null, and the data
                // field is left empty.
                String message = data == null ? "" : data.toString();
                JSONObject jsonObject = JsonResult.wrap(code, message, "");
                error(jsonObject);
            }
        };

        // Cite passes the calling app's name, type and web view along to the device.
        Cite cite = new Cite(getAppName(), getAppType(), getWebView());
        // Returns nothing to the page; every outcome, including an unknown device type, arrives
        // through fn.
        deviceManager.call(type, action, param, fn, cite);
    }
}
