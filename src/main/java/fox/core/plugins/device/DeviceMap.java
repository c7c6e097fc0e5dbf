/*
 * Keeps the device id chosen for each device type in two file-backed maps. One is a default map
 * and the other is a custom map; both file names come from string resources, and both files sit
 * under the file utility's root. Lookups and listings prefer the custom map, and writes go only to
 * it.
 */
package fox.core.plugins.device;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileUtils;
import fox.core.util.FileMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMap {
    private static Logger logger = LoggerFactory.getLogger(DeviceMap.class);

	private String encoding="UTF-8";

	private FileMap devMap;
	private FileMap customDevMap;


	public DeviceMap(Context context){
        FileUtils fileUtils=FileUtils.get();
		try{
            Resources res=context.getResources();
            String deviceMappingFileName=res.getString(R.string.fox_core_device_mapping);
            File deviceMappingFile=fileUtils.getRootFile(deviceMappingFileName);
			devMap = new FileMap(deviceMappingFile.getAbsolutePath(),encoding);

            String deviceMappingCustomFileName=res.getString(R.string.fox_core_custom_device_mapping);
            File customDeviceMappingFile=fileUtils.getRootFile(deviceMappingCustomFileName);
			customDevMap= new FileMap(customDeviceMappingFile.getAbsolutePath(),encoding);
		}catch(Exception e){
            // A setup failure is only logged and can leave one or both maps null; later calls then
            // log the resulting exceptions and return null or partial results.
            logger.error(e.getMessage(),e);
		}
	}


	// Custom mapping takes precedence over the default one.
	public String get(String type){
        String devId=null;
        try{
    		devId = customDevMap.get(type);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

        if(devId==null){
            try{
                devId = devMap.get(type);
            }catch(Exception e){
                logger.error(e.getMessage(),e);
            }
        }

		// Null when neither map has the type.
		return devId;
	}

	public void put(String type,String deviceId){
        try{
            // Writes only to the custom map, so the default file keeps its entry and get returns
            // the new id from then on.
            customDevMap.put(type,deviceId);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
	}

	public void putAll(Map<String,String> map){
        try{
            customDevMap.putAll(map);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
	}



	public Map<String,String> getAll(){
        Map<String,String> resMap= new HashMap<String,String>();
        try{
            // Default entries go in first so that custom entries for the same type overwrite them;
            // for example, default 01→A and custom 01→B yield 01→B.
            resMap.putAll(devMap.getAll());
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

        try{
            resMap.putAll(customDevMap.getAll());
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

		return resMap;
	}

    /**
     * Builds a flat JSON object of type to device id from the merged view that getAll returns.
     */
    public JSONObject getAllAsJson() throws JSONException{
        Map<String,String> map = getAll();
        JSONObject json=new JSONObject();
        for(String key: map.keySet()){
            json.put(key,map.get(key));
        }
        return json;
    }
}
