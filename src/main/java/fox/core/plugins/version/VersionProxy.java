/*
 * Exposes version management to JavaScript: checking for updates, reading the local version,
 * running an update, and setting or reading the version scale. Each app-based method replaces an
 * empty app name with the configured "web"/"mainApp" value and an empty type with H5_APP. While
 * VersionLoader works, progress is pushed through callback as PROCESSING payloads, and the final
 * outcome goes out through success or error. getVersion and getVersionScale return the result
 * directly when not async; otherwise they send it through success or error and return an empty
 * object.
 */
package fox.core.plugins.version;

import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonResult;
import fox.core.version.IUpdateTask;
import fox.core.version.UpdateStatus;
import fox.core.version.UpdateTaskParser;
import fox.core.version.VersionLoader;
import fox.core.version.VersionScale;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  版本接口
 */
@SuppressWarnings("deprecation")
public class VersionProxy extends FXProxy {

	private static Logger logger = LoggerFactory.getLogger(VersionProxy.class);

	/**
	 * 字串检测
	 * @param value 检测字串
	 * @return true:为空，false:不为空
	 */
	private boolean isEmpty(String value) 
	{
		// Null, blank or the literal "undefined" count as empty; for example "  undefined " trims
		// to "undefined" and returns true.
		if (value == null) {
			return true;
		}
		value = value.trim();
		if (value.length() == 0 || "undefined".equals(value)) {
			return true;
		}
		return false;
	}
	
	@JavascriptInterface
	public void checkVersion(String appName,String appType) {
		FXAppType type = null;
		if(isEmpty(appName)){
			appName = ConfigPreference.getInstance().getString("web", "mainApp", "");
		}
		if(isEmpty(appType)){
			// 默认为h5 app
			type = FXAppType.H5_APP;
		}
		else{
			type = FXAppType.parse(appType);
		}
		
		VersionLoader versionLoader = VersionLoader.getInstance();
		// checkOnly returns its status when it finishes; each progress report is sent as a SUCCESS
		// plugin result whose JSON carries PROCESSING status, message and percent.
		UpdateStatus status = versionLoader.checkOnly(appName,type, new IProcess(){

			@Override
			public void work(String message, double percent) {
				JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING,message,percent);
				callback(true,FXPluginResult.Status.SUCCESS,jsonObject.toString());
			}
			
		});
		
		try {
        	// A null status throws here and is reported by the catch below as an error.
        	int code = status.getCode();
			// 8: 需要更新
			if (code == UpdateStatus.NEED_UPDATE) {
				// Only NEED_UPDATE adds the download count and size; every other code, failures
				// included, answers needUpdate false.
				JSONObject json = new JSONObject();
				json.put("needUpdate", true);
				json.put("needDownloadCount", status.getData("needDownloadCount"));
				json.put("needDownloadSize", status.getData("needDownloadSize"));
				success(JsonResult.wrap(ICallback.SUCCESS, "", json));
			} else {

				JSONObject json = new JSONObject();
				json.put("needUpdate", false);
				success(JsonResult.wrap(ICallback.SUCCESS, "", json));
			}

		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			error(JsonResult.wrap(ICallback.ERROR, errorMsg, ""));

		}
	}

	@JavascriptInterface
	public JSONObject getVersion(String appName,String appType) {
		// Read once so the success and failure paths use the same delivery mode.
		boolean async = isAsync();
		FXAppType type = null;
		if(isEmpty(appName)){
			appName = ConfigPreference.getInstance().getString("web", "mainApp", "");
		}
		if(isEmpty(appType)){
			// 默认为h5 app
			type = FXAppType.H5_APP;
		}
		else{
			type = FXAppType.parse(appType);
		}
		// If no task is found, getLocalVersion throws, and the catch returns an ERROR payload.
		IUpdateTask task = UpdateTaskParser.parseTaskForName(appName,type);

		try {
			JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", task.getLocalVersion());  
			if (!async){
				return jsonObject;
			} else {
				success(jsonObject);
				// In async mode the real result has already gone out through success; the return
				// value is an empty object.
				return new JSONObject();
			}

		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, errorMsg, "");

			if (!async)
				return jsonObject;
			else {
				error(jsonObject);
				return new JSONObject();
			}
		}
	}

	@JavascriptInterface
	public void updateVersion(String appName,String appType,String updateAddress) {
		FXAppType type = null;
		if(isEmpty(appName)){
			appName = ConfigPreference.getInstance().getString("web", "mainApp", "");
		}
		if(isEmpty(appType)){
			// 默认为h5 app
			type = FXAppType.H5_APP;
		}
		else{
			type = FXAppType.parse(appType);
		}
		
		VersionLoader versionLoader = VersionLoader.getInstance();
		// updateAddress is passed to the loader as given, with no empty check.
		UpdateStatus status= versionLoader.update(appName,type,updateAddress,  new IProcess(){

			@Override
			public void work(String message, double percent) {
				JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING,message,percent);
				callback(true, FXPluginResult.Status.SUCCESS, jsonObject.toString());
			}
			
		});
		
		try {
			int code = status.getCode();
			// 0 和 5 视为更新成功
			if (code == UpdateStatus.SUCCESS
					|| code == UpdateStatus.SUCCESS_AND_RESTART) {

				success(JsonResult.wrap(ICallback.SUCCESS, "", true));

			} else {

				error(JsonResult.wrap(ICallback.ERROR, "", false));
			}

		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			error(JsonResult.wrap(ICallback.ERROR, errorMsg, ""));

		}
	}
	
	@JavascriptInterface
	public void setVersionScale(String scale){
		try {
			// Any exception from storing the scale is logged and returned as an error with its
			// message.
			VersionScale.set(scale);
			success(JsonResult.wrap(ICallback.SUCCESS, "", ""));
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg, e);
			error(JsonResult.wrap(ICallback.ERROR, errorMsg, ""));
		}
	}
	
	@JavascriptInterface
	public JSONObject getVersionScale(){
		String scale = VersionScale.get();
		scale = scale.trim();
		JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "", scale);
		// Same delivery rule as getVersion: return the result directly, or send it through success
		// and return an empty object.
		if(!isAsync()){
			return jsonObject;
		}
		else{
			success(jsonObject);
			return new JSONObject();
		}
	}
}
