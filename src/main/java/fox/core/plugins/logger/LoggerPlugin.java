/*
 * Uploads the most recently modified entry of the log folder under the external cache root to an
 * address supplied by the script, and routes WebView console messages into the logger. execute
 * handles only "uploadLogFile". Every outcome, errors included, is wrapped by JsonResult,
 * returned, and also passed to callbackContext.success when the call is asynchronous. Console
 * errors are additionally recorded under "_trace" by the Tracer of the app that owns this plugin's
 * WebView.
 */
package fox.core.plugins.logger;

import android.webkit.ConsoleMessage;

import fox.core.APlugin;
import fox.core.ICallback;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.resource.FileUtils;
import fox.core.trace.Tracer;
import fox.core.util.JsonResult;
import fox.ninetales.FXArgs;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端日志功能插件
 */
public class LoggerPlugin extends APlugin {
	private static Logger logger = LoggerFactory.getLogger(LoggerPlugin.class);
	
	/**
	 * Creates the log folder on demand; the mkdirs result is not checked, so the returned path may
	 * still not be a directory.
	 */
	public File getLogFileRoot(){
		String root = FileUtils.get().getLocalExtCacheRoot();
		File logRoot = new File(root,"log");
		if(!logRoot.isDirectory()){
			logRoot.mkdirs();
		}
		return logRoot;
	}
	
	public File getLastLogFile(){
		File logRoot = getLogFileRoot();
		// This guard matters when mkdirs failed above.
		if(!logRoot.isDirectory()){
			return null;
		}
		File[] files = logRoot.listFiles();
		if(files==null||files.length==0){
			return null;
		}
		File file = files[0] ;
		// A linear scan keeps the entry with the greatest lastModified, and ties keep the
		// earlier-listed entry. With times 5, 9, 9 the result is the entry at index 1. listFiles
		// returns every entry, directories included.
		for(int i=1;i<files.length;i++) {
			if(file.lastModified() < files[i].lastModified()) {
				file = files[i] ;
			}
		}
		return file;
	}
	
	public JSONObject uploadLogFile(String appName,String address,Map<String,String> data,File file) throws Exception{
		HttpResponse response = HttpRequester.get(appName).directUpload(address, null, data, file, -1, false);
		// Only status 200 counts as success; the response body becomes the data in both outcomes.
		if(response.code == 200){
			String res = response.getDataAsString();
			return JsonResult.wrap(ICallback.SUCCESS, "success", res);
		}
		String res = response.getDataAsString();
		return JsonResult.wrap(ICallback.ERROR, "fail", res);
	}

	@Override
	public Object execute(String action, FXArgs args,
			FXCallbackContext callbackContext) {
		String appName = callbackContext.getAppName();
		if("uploadLogFile".equals(action)){
			try {
				JSONObject res;
				// The uploaded file is always the newest log regardless of arguments. The name is
				// sent only as the "data" form field: the second argument when exactly two are
				// given, otherwise a name built from the current time in the yyyy_MM_dd_HH_mm_ss
				// pattern.
				if(args.length()==2){
					String address = args.optString(0);
					String fileName = args.optString(1);
					File file = getLastLogFile();
					Map<String,String> params = new HashMap<String, String>();
					params.put("appName", appName);
					params.put("data", fileName);
					params.put("time", String.valueOf(System.currentTimeMillis()));
					res = uploadLogFile(appName, address, params, file);
				}else{
					String address = args.optString(0);
					String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
					String fileName = String.format("logger-%s.txt", date);
					File file = getLastLogFile();
					Map<String,String> params = new HashMap<String, String>();
					params.put("appName", appName);
					params.put("data", fileName);
					params.put("time", String.valueOf(System.currentTimeMillis()));
					res = uploadLogFile(appName, address, params, file);
				}
				
				if (callbackContext.isAsync()) {
					callbackContext.success(res);
				}
				return res;
			} catch (Exception e) {
				// Exceptions are reported with an ERROR code but delivered through success, so the
				// script receives them on its success path.
				JSONObject res = JsonResult.wrap(ICallback.ERROR, e.getMessage(), "");
				if (callbackContext.isAsync()) {
					callbackContext.success(res);
				}
				return res;
			}
		}
		JSONObject res = JsonResult.wrap(ICallback.ERROR, "unknown action", "");
		if (callbackContext.isAsync()) {
			callbackContext.success(res);
		}
		return res;
	}

	// Console
	// -------------------------------------------------------------------------
	@Override
	public void onConsoleMessage(ConsoleMessage consoleMessage) {
		String message = consoleMessage.message();
		int lineNumber = consoleMessage.lineNumber();
		String sourceId = consoleMessage.sourceId();
		ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
		String msg = message + "\r\n\t\tline:" + lineNumber + "\r\n\t\tsource:" + sourceId;
		switch (messageLevel) {
		case ERROR:
			logger.error(msg);
			// The bridge is looked up by this plugin's WebView; when none is registered, the error
			// is only written to the local logger.
			FXBridge bridge = FXBridgeSet.getInstance().get(getWebView());
			if(bridge!=null){
				Tracer.get(bridge.getAppName()).log("_trace", msg);
			}
			break;
		case WARNING:
			logger.warn(msg);
			break;
		case DEBUG:
			logger.debug(msg);
			break;
		default:
			logger.info(msg);
			break;
		}
	}
}
