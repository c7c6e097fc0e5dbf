/*
 * Turns update-task configuration strings into IUpdateTask objects. parseUpdateTask splits a
 * semicolon-separated list and routes each item by its enclosing characters: square brackets to
 * positional fields, braces to key:value pairs, and anything else to a name-based H5 task. Every
 * task starts from class-wide download tuning read once from the "version" config section, and the
 * H5 base paths come from string resources read in the same static block. The bracketed builders
 * log and return null when parsing fails, and parseUpdateTask leaves such nulls out of its list.
 */
package fox.core.version;

import android.app.Activity;
import android.content.res.Resources;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileUtils;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;
import fox.ninetales.engine.FXAppType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTaskParser {

	private static Logger logger = LoggerFactory.getLogger(UpdateTaskParser.class);
	
	/**
	 * Class-wide defaults handed to every new task; the static block overwrites them from config
	 * and falls back to these same numbers.
	 */
	private static long downloadUnitSize = 3145728l;
	private static int downloadUnitCount = 50;
	private static long largeFileSize = 5242880l;
	
	static{
		// Runs once on class load, reading the tuning values first and then the H5 base paths
		// through the main activity that FXPlatform holds.
		ConfigPreference pref = ConfigPreference.getInstance();
		downloadUnitSize = pref.getLong("version", "downloadUnitSize", 3145728l);
		downloadUnitCount = pref.getInt("version", "downloadUnitCount", 50);
		largeFileSize = pref.getLong("version", "largeFileSize", 5242880l);
		
		Activity activity= FXPlatform.getInstance().getMainActivity();
        Resources resources = activity.getResources();
        
        h5RemotePath = resources.getString(R.string.fox_core_version_h5_remote);
        h5LocalPath = resources.getString(R.string.fox_core_version_h5_local);
	}
	
	/**
	 * Uses the class's no-argument constructor; any failure is logged and gives null instead of an
	 * exception.
	 */
	private static IUpdateTask newUpdateTask(Class<? extends IUpdateTask> clazz){
		IUpdateTask updateTask;
		try {
			updateTask = clazz.newInstance();
			return updateTask;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * "configStr":<br />
	 * {attr1:value1,attr2:value2};<br />
	 * [requestPath,savePath,updated_restart]<br />
	 * [requestPath,savePath]<br />
	 * 
	 **/
	private static String h5RemotePath;
	/**
	 * Local base directory for H5 apps; parseTaskForName and getLocalPath append "/" and the app
	 * name to it, as h5RemotePath does for request paths.
	 */
	private static String h5LocalPath;
	
	/*
	 * [/requestPath,savePath]
	 * */
	public static List<IUpdateTask> parseUpdateTask(String config, Class<? extends IUpdateTask> clazz) {
		if(config == null || config.length() == 0){
			return null;
		}
		config = config.trim();
		String[] configItems = StringUtil.split(config, ";");
		if(configItems.length == 0){
			return null;
		}
		List<IUpdateTask> updateTaskList = new ArrayList<IUpdateTask>();
		for(int i=0;i<configItems.length;i++){
			String item = configItems[i];
			int len = item.length();
			// Only the first and last characters decide the form, and they are stripped before
			// parsing: "[apps/a,apps/a,true]" becomes the three-field array case, while a bare
			// "home" becomes an H5 task named home and ignores clazz.
			if(item.charAt(0) == '[' && item.charAt(len - 1) == ']'){
				item = item.substring(1, len - 1);
				IUpdateTask task = parseTaskForArray(item, clazz);
				if(task != null){
					updateTaskList.add(task);
				}
			}
			else if(item.charAt(0) == '{' && item.charAt(len - 1) == '}'){
				item = item.substring(1, len - 1);
				IUpdateTask task = parseTaskForJson(item, clazz);
				if(task != null){
					updateTaskList.add(task);
				}
			}
			else{
				IUpdateTask task = parseTaskForName(item, FXAppType.H5_APP);
				if(task != null){
					updateTaskList.add(task);
				}
			}
		}
		return updateTaskList;
	}

	/*
	 * attr1:value1,attr2:value2,...
	 * */
	private static IUpdateTask parseTaskForJson(String text, Class<? extends IUpdateTask> clazz){
		// Absent keys keep the class-wide tuning set first. Each pair splits at its first colon
		// only, so a value such as a URL with a port keeps its later colons; a pair with no colon
		// throws, and the catch drops the whole task.
		FileUtils fileUtils = FileUtils.get();
		
		String[] attrs = StringUtil.split(text, ",");
		try {
			IUpdateTask updateTask = newUpdateTask(clazz);
			updateTask.setDownloadUnitCount(downloadUnitCount);
			updateTask.setDownloadUnitSize(downloadUnitSize);
			updateTask.setLargeFileSize(largeFileSize);
			
			for(int i=0;i<attrs.length;i++){
				String[] items = attrs[i].split(":", 2);
				String key = items[0];
				String value = items[1];
				// The first five keys match case-insensitively, but the three tuning keys below
				// need exact case or they fall through to the unknown-attribute warning.
				if("requestPath".equalsIgnoreCase(key)){
					updateTask.setRequestPath(value);
				}
				else if("savePath".equalsIgnoreCase(key)){
					updateTask.setSaveFile(fileUtils.getRootFile(value));
				}
				else if("updatedRestart".equalsIgnoreCase(key)){
					updateTask.setUpdatedRestart("true".equalsIgnoreCase(value) ? true : false);
				}
				else if("necessary".equalsIgnoreCase(key)){
					updateTask.setNecessary("true".equalsIgnoreCase(value) ? true : false);
				}
				else if("timeout".equalsIgnoreCase(key)){
					updateTask.setTimeout(Integer.parseInt(value));
				}
				else if("downloadUnitCount".equals(key)){
					updateTask.setDownloadUnitCount(Integer.parseInt(value));
				}
				else if("downloadUnitSize".equals(key)){
					updateTask.setDownloadUnitSize(Long.parseLong(value));
				}
				else if("largeFileSize".equals(key)){
					updateTask.setLargeFileSize(Long.parseLong(value));
				}
				else{
					logger.warn("更新任务解析错误，未知属性 attr:" + key);
				}
			}
			return updateTask;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Two fields set the request and save path, and three add the restart flag. Any other count is
	 * read as eight fields: path, save, restart, necessary, timeout, unit count, unit size and
	 * large-file size. A four-field item therefore throws and is dropped as null. Only the
	 * eight-field form sets timeout and necessary.
	 */
	private static IUpdateTask parseTaskForArray(String text, Class<? extends IUpdateTask> clazz){
		FileUtils fileUtils = FileUtils.get();

		String[] parts = StringUtil.split(text, ",");
		try {
			IUpdateTask updateTask = newUpdateTask(clazz);
			if (parts.length == 2) {
				String requestPath = parts[0];
				File saveFile = fileUtils.getRootFile(parts[1]);
				
				updateTask.setRequestPath(requestPath);
				updateTask.setSaveFile(saveFile);
				updateTask.setDownloadUnitCount(downloadUnitCount);
				updateTask.setDownloadUnitSize(downloadUnitSize);
				updateTask.setLargeFileSize(largeFileSize);
				
			} else if (parts.length == 3) {
				String requestPath = parts[0];
				File saveFile = fileUtils.getRootFile(parts[1]);
				boolean updatedRestart = "true".equalsIgnoreCase(parts[2]) ? true : false;
				
				updateTask.setRequestPath(requestPath);
				updateTask.setSaveFile(saveFile);
				updateTask.setUpdatedRestart(updatedRestart);
				updateTask.setDownloadUnitCount(downloadUnitCount);
				updateTask.setDownloadUnitSize(downloadUnitSize);
				updateTask.setLargeFileSize(largeFileSize);
			} else {
				String requestPath = parts[0];
				File saveFile = fileUtils.getRootFile(parts[1]);
				boolean updatedRestart = "true".equalsIgnoreCase(parts[2]) ? true : false;
				boolean necessary = "true".equalsIgnoreCase(parts[3]) ? true : false;
				int timeout = Integer.parseInt(parts[4]);
				// These locals shadow the static defaults, so the item's own values apply to this
				// task only.
				int downloadUnitCount = Integer.parseInt(parts[5]);
				long downloadUnitSize = Long.parseLong(parts[6]);
				long largeFileSize = Long.parseLong(parts[7]);
				
				updateTask.setRequestPath(requestPath);
				updateTask.setSaveFile(saveFile);
				updateTask.setUpdatedRestart(updatedRestart);
				updateTask.setTimeout(timeout);
				updateTask.setNecessary(necessary);
				updateTask.setDownloadUnitCount(downloadUnitCount);
				updateTask.setDownloadUnitSize(downloadUnitSize);
				updateTask.setLargeFileSize(largeFileSize);
			}
			return updateTask;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
	
	
	/**
	 * Always builds a plain UpdateTask with the class-wide tuning, not necessary, timeout -1 and
	 * no restart. Only H5_APP gets paths: the name "home" requests h5RemotePath + "/home" and
	 * saves to h5LocalPath + "/home". Other app types come back with neither path set.
	 */
	public static IUpdateTask parseTaskForName(String name, FXAppType appType) {
	    FileUtils fileUtils = FileUtils.get();
	    
	    IUpdateTask updateTask = newUpdateTask(UpdateTask.class);
        updateTask.setDownloadUnitCount(downloadUnitCount);
        updateTask.setDownloadUnitSize(downloadUnitSize);
        updateTask.setLargeFileSize(largeFileSize);
        
        updateTask.setNecessary(false);
        updateTask.setTimeout(-1);
        updateTask.setUpdatedRestart(false);

        if(FXAppType.H5_APP.equals(appType)){
            String requestPath = h5RemotePath + "/" + name;
            String savePath = h5LocalPath + "/" + name;
            
            updateTask.setRequestPath(requestPath);
            
            updateTask.setSaveFile(fileUtils.getRootFile(savePath));
        }
        return updateTask;
    }

	/**
	 * For MAIN_APP and H5_APP, name "home" and path "index.html" give h5LocalPath +
	 * "/home/index.html"; any other type gets an empty string.
	 */
	public static String getLocalPath(FXAppType appType, String name, String path) {
        StringBuilder sb = new StringBuilder();

        if(FXAppType.MAIN_APP.equals(appType) || FXAppType.H5_APP.equals(appType)){
            sb.append(h5LocalPath);
            sb.append("/");
            sb.append(name);
            sb.append("/");
            sb.append(path);
        }

        return sb.toString();
    }
	
	public enum UpdateTaskType{
		H5_App
	}
}
