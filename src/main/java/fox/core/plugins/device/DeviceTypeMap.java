/*
 * Maps device model strings to commercial names by layering a user-editable FileMap over a default
 * table loaded once from a raw resource in the constructor. Lookups try the custom map first and
 * fall back to the defaults. Writes go only to the custom map. Errors from the custom store are
 * logged and swallowed, so callers get null or partial results rather than exceptions.
 */
package fox.core.plugins.device;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileUtils;
import fox.core.util.FileMap;
import fox.core.util.PropertiesUtil;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取设备型号到商用名称的映射
 */
public class DeviceTypeMap {
	private static Logger logger = LoggerFactory.getLogger(DeviceTypeMap.class);
	/**系统默认的设备型号到商用型号的映射表**/
	private Map<String,String> devTypeMap;
	/**用户自定义的设备型号到商用型号的映射表**/
	private FileMap customDevTypeMap;
	
	private String encoding = "UTF-8";
	
	public DeviceTypeMap(Context context){
		Resources res = context.getResources();
		InputStream in = null;
		//初始化系统默认映射
		try {
			in = res.openRawResource(R.raw.devicetype_mapping);
			devTypeMap = PropertiesUtil.load(in, encoding);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			// If the bundled table cannot be read, an empty map keeps get and getAll working with
			// custom entries only.
			devTypeMap  = new HashMap<String,String>();
		}finally{
			if(in!=null){
				// A failure while closing the resource stream is ignored, since the table is
				// already loaded or already replaced.
				try {
					in.close();
				} catch (Exception e2) {
				}
			}
		}
		//加载用户自定义型号映射
		String deviceTypeFileName = res.getString(R.string.fox_core_deviceType_mapping);
		// The custom mapping file is resolved under the FileUtils root, using a file name taken
		// from a string resource.
		File deviceTypeFile = FileUtils.get().getRootFile(deviceTypeFileName);
		customDevTypeMap = new FileMap(deviceTypeFile.getAbsolutePath(),encoding);
	}
	
	/**
	 * 按设备型号获取设备的商用名称 <br>
	 * 如果用户自定义映射未找到，则尝试去系统默认映射获取。
	 */
	public String get(String type){
		String typeName  = null;
		try {
			typeName = customDevTypeMap.get(type);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		// A null from the custom map, whether the key is absent or the lookup threw, triggers the
		// fallback. For example, if the custom map lacks "X" and the defaults map it to "Y", the
		// result is "Y"; if neither has it, null is returned.
		if(typeName==null){
			typeName = devTypeMap.get(type);
		}
		return typeName;
	}
	public void put(String type,String typeName){
		try {
			customDevTypeMap.put(type, typeName);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	public void putAll(Map<String,String> map){
		try {
			customDevTypeMap.putAll(map);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}
	/**
	 * 以合并方式获取所有映射，即默认系统映射和用户自定义映射经合并后输出
	 */
	public Map<String,String> getAll(){
		Map<String,String> resMap = new HashMap<String,String>();
		resMap.putAll(devTypeMap);
		try {
			// Defaults are copied first and custom entries second, so for a key in both, the
			// custom value wins. If reading the custom map fails, the result holds only the
			// defaults.
			resMap.putAll(customDevTypeMap.getAll());
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		return resMap;
	}
	/**
	 * 以合并方式获取所有映射，即默认系统映射和用户自定义映射经合并后以JSON输出
	 * @throws JSONException 
	 */
	public JSONObject getAllAsJson() throws JSONException{
		Map<String, String> map = getAll();
		JSONObject json = new JSONObject();
		Iterator<String> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			json.put(key, map.get(key));
		}
		return json;
	}
}
