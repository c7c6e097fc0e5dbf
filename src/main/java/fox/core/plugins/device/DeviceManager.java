/*
 * Loads device modules declared under the fox.extension.device extension point and routes device
 * calls from pages to them. init runs once, until reset clears its flag. It builds the type-name
 * map, the type-to-device-id map and a register of modules grouped by type. Every public data
 * method calls init first. call picks one module for the requested type, obtains its class from
 * the object factory in singleton or prototype scope, and hands it the action, parameters,
 * callback and cite.
 */
package fox.core.plugins.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.core.Cite;
import fox.core.ICallback;
import fox.core.preference.ConfigPreference;
import fox.core.util.JsonHelper;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceManager {
    private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);

    /**
     * Id of the extension point whose extensions declare devices; each config element describes
     * one device module.
     */
    private String DEVICE_POINT="fox.extension.device";

    /**
     * Maps a device type code to its modules in declaration order; init replaces it wholesale.
     */
    private Map<String, List<DeviceModule>> deviceRegister= new HashMap<String, List<DeviceModule>>();
    private DeviceTypeMap deviceTypeMapping;
    private DeviceMap deviceMapping;

    /**
     * Read and written under the instance lock by init and reset. reset only clears it, so the
     * next init rebuilds both maps and the register from scratch.
     */
    private boolean initialized =false;

    private static DeviceManager instance=new DeviceManager();

    public static DeviceManager getInstance(){
        return instance;
    }


    private void DeviceManager(){
       
    }

    public synchronized void init(){
        if(initialized)
            return;

        // The platform's main activity supplies the context for both maps and for the extension
        // loader.
        Context context= FXPlatform.getInstance().getMainActivity();
        deviceTypeMapping=new DeviceTypeMap(context);
        deviceMapping=new DeviceMap(context);
        deviceRegister=loadDeviceExtension(context, deviceTypeMapping);
        initialized=true;
    }

    public synchronized void reset(){
        initialized=false;
    }


    /**
     * Builds a fresh type-to-modules map. A missing extension point gives an empty map, and an
     * exception partway through keeps whatever modules were added before it.
     */
    private Map<String,List<DeviceModule>> loadDeviceExtension(Context context,DeviceTypeMap deviceTypeMapping){
        Map<String,List<DeviceModule>> deviceMap=new HashMap<String,List<DeviceModule>>();
        try{
            IExtensionPoint point= ExtensionLoader.getInstance(context).getExtensionPoint(DEVICE_POINT);
            if(point==null)
                return deviceMap;

            for(IExtension e:point.getExtensions()){
                e.getAttribute("brand");
                for(IConfigElement node:e.getConfigElements()){
                    String type=node.getAttribute("type");
                    String typeName=deviceTypeMapping.get(type);
                    // A type name already known to the type map wins. Otherwise the element's
                    // typeName is used, or 未知设备 when that attribute is absent, and the result is
                    // written back to the type map.
                    if(typeName==null){
                        typeName=node.getAttribute("typeName");
                        if(typeName==null)
                            typeName="未知设备";
                        deviceTypeMapping.put(type,typeName);
                    }
                    String devId=node.getAttribute("devId");
                    String devName=node.getAttribute("devName");
                    String className=node.getAttribute("class");
                    String scope=node.getAttribute("scope");
                    String bluetoothName=node.getAttribute("bluetoothName");


                    DeviceModule deviceModule=new DeviceModule();
                    deviceModule.type=type;
                    deviceModule.typeName=typeName;
                    deviceModule.deviceId=devId;
                    deviceModule.bluetoothName=bluetoothName;
                    deviceModule.deviceName=devName;
                    deviceModule.className=className;
                    deviceModule.scope=scope;

                    // Modules of one type accumulate in one list, so two elements with type 01
                    // give a list of two.
                    List<DeviceModule> deviceModules=deviceMap.get(type);
                    if(deviceModules==null){
                        deviceModules=new ArrayList<DeviceModule>();
                        deviceMap.put(type,deviceModules);
                    }
                    deviceModules.add(deviceModule);
                }
            }

        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

        return deviceMap;
    }

    /**
     * Iterates the type map rather than the register, so a type with a name but no modules appears
     * with an empty devices array. Each device entry exposes only devId and devName.
     */
    public JSONObject getDeviceConfig() throws JSONException{
        init();
        Map<String,String> devTypeMap=deviceTypeMapping.getAll();
        JSONObject devJson=new JSONObject();
        for(String type: devTypeMap.keySet()){
            String typeName=devTypeMap.get(type);

            JSONArray jsonArray=new JSONArray();
            List<DeviceModule> modules=deviceRegister.get(type);
            if(modules!=null){
                int size=modules.size();
                for(int i=0;i<size;i++){
                    JSONObject item=new JSONObject();
                    DeviceModule module=modules.get(i);
                    item.put("devId",module.deviceId);
                    item.put("devName",module.deviceName);
                    jsonArray.put(item);
                }
            }
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("type",type);
            jsonObject.put("typeName",typeName);
            jsonObject.put("devices",jsonArray);
            devJson.put(type,jsonObject);
        }
        return devJson;
    }

    public JSONObject getDeviceMap() throws JSONException{
        init();
        return deviceMapping.getAllAsJson();
    }

    /**
     * Collects every key/value pair of the JSON object first, then writes them to the custom
     * device mapping in one putAll call.
     */
    public void setDeviceMap(String data) throws JSONException{
        init();
        JSONObject jsonObject=JsonHelper.parser(data);
        Map<String,String> map=new HashMap<String,String>();
        Iterator<String> it=jsonObject.keys();
        while(it.hasNext()){
              String key=it.next();
              map.put(key,jsonObject.getString(key));
        }
        deviceMapping.putAll(map);
    }

    /**
     * Outcomes are reported through the callback rather than thrown: an unknown type, or a failure
     * creating or running the device, gives ICallback.ERROR with a message.
     */
    public void call(String type,String action,String param,ICallback callbackContext,Cite cite){
        init();

        DeviceModule module=findDeviceModule(type);
        if(module==null){
            callbackContext.callback(ICallback.ERROR,String.format("the device type[%s] no exist",type));
            return;
        }else{
            logger.info(String.format("call device type[%s],id[%s],name[%s]",type,module.deviceId,module.deviceName));
        }

        // Scope singleton reuses one object from the factory; any other value, including null,
        // gets prototype scope.
        Scope scope=Scope.prototype;
        if("singleton".equals(module.scope))
            scope=Scope.singleton;
        try{
            // The factory result is cast to IDevice, so a configured class of another type fails
            // here and reaches the error callback.
            IDevice device=(IDevice)ObjectFactory.getInstance().get(module.className,scope);
            device.call(type,action,param,callbackContext,cite);
        }catch(Exception e){
            String errorMsg=e.getMessage();
            logger.error(errorMsg,e);
            callbackContext.callback(ICallback.ERROR,errorMsg);
        }
    }

    // Picks the mapped device id if set; otherwise, with auto search on, the first module
    // whose bluetooth name prefixes a bonded device; falls back to the first module.
    private DeviceModule findDeviceModule(String type){
        // Unknown types return null, which call turns into an error callback.
        List<DeviceModule> modules=deviceRegister.get(type);
        if(modules==null)
            return null;

        String deviceId=null;
        try{
            // A failed lookup is logged and treated like no mapping.
            deviceId=deviceMapping.get(type);
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }

        int size=modules.size();
        DeviceModule selectedModule=null;
        if(size>0){
            // Kept when nothing more specific matches; an empty list leaves null.
            selectedModule=modules.get(0);
            // A mapped id that matches no module keeps the first module, and auto search is not
            // tried in that case.
            if (deviceId!=null){
                for(int i=0;i<size;i++){
                    DeviceModule module=modules.get(i);
                    if(deviceId.equals(module.deviceId)){
                        selectedModule=module;
                        break;
                    }
                }
            }else{
                 // Auto search defaults to on when the device/autoSearch preference is unset.
                 boolean autoSearch=ConfigPreference.getInstance().getBoolean("device","autoSearch",true);
                 if(autoSearch){
                     BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                     if(adapter!=null){
                        Set<BluetoothDevice> bluetoothDevice = adapter.getBondedDevices();
                        for(int i=0;i<size;i++){
                            DeviceModule module=modules.get(i);
                            if(module.bluetoothName!=null) {
                                boolean flag=false;
                                for(BluetoothDevice dev:bluetoothDevice){
                                    String name=dev.getName();
                                    // Prefix match: with bluetoothName PRN, a bonded device named
                                    // PRN-01 selects the module. Modules are tried in list order,
                                    // and the first hit wins.
                                    if(name!=null && name.startsWith(module.bluetoothName)){
                                        selectedModule=module;
                                        flag=true;
                                        break;
                                    }
                                }
                                if(flag){
                                    break;
                                }
                            }
                        }
                     }
                 }
            }            
        }
        return selectedModule;
    }
}
