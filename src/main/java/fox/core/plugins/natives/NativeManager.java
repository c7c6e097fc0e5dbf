/*
 * Singleton registry mapping script action names to native module classes, read from config
 * elements of the "fox.extension.native" extension point. init loads the table once, and reset
 * makes the next init reload it. call runs init, obtains an instance from ObjectFactory in the
 * module's scope and delegates to it. A missing action or a failure in creation or delegation is
 * reported as ERROR through the callback.
 */
package fox.core.plugins.natives;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.device.DeviceProxy;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地扩展<br>
 */
public class NativeManager {
	private static Logger logger = LoggerFactory.getLogger(DeviceProxy.class);
	
	private String NATIVE_POINT = "fox.extension.native";
	
	/**
	 * key -- action <br>
	 * value -- NativeModule
	 */
	private Map<String,NativeModule> nativeMap = new HashMap<String,NativeModule>();
	private boolean initialized = false;
	private static NativeManager instance = new NativeManager();
	
	public static NativeManager getInstance() {
        return instance;
    }
	
	public synchronized void init(){
		if(initialized){
			return;
		}
		
		Context context = FXPlatform.getInstance().getMainActivity();
		
		//加载扩展 - begin
		nativeMap = loadNativeExtension(context);
		//加载扩展 - end
		initialized = true;
	}
	
	/**
	 * Only clears the flag. The current map keeps serving until the next init, which every call
	 * triggers, replaces it.
	 */
	public synchronized void reset(){
		initialized = false;
	}
	
	private Map<String,NativeModule> loadNativeExtension(Context context){
		Map<String,NativeModule> map = new HashMap<String,NativeModule>();
		
		try {
			IExtensionPoint point = ExtensionLoader.getInstance(context).getExtensionPoint(NATIVE_POINT);
			IExtension[] extensions = point.getExtensions();
			for(IExtension e:extensions){
				IConfigElement[] nodes = e.getConfigElements();
				for(IConfigElement node:nodes){
					String action = node.getAttribute("action");
					String className = node.getAttribute("class");
					String scope = node.getAttribute("scope");
					// Priority defaults to 0 when the attribute is absent or not numeric.
					int priority = 0;
					String s = node.getAttribute("priority");
					if(s!=null){
						try {
							priority = Integer.parseInt(s);
						} catch (Exception e2) {
							//Ignore the wrong value
						}
					}
					NativeModule preNativeModule = map.get(action);
					//尚未注册或优先级更高时替换
					if(preNativeModule==null || preNativeModule.priority < priority){
						NativeModule nativeModule = new NativeModule();
						nativeModule.className = className;
						nativeModule.scope = scope;
						nativeModule.priority = priority;
						map.put(action, nativeModule);
					}
				}
			}
		} catch (Exception e) {
			// An exception anywhere ends loading, and the modules collected so far are still
			// returned.
			logger.error(e.getMessage(), e);
		}
		return map;
	}
	
	public void call(String action, String param, ICallback callbackContext, Cite cite){
		init();
		NativeModule module = nativeMap.get(action);
		if(module==null){
			String errorMsg = String.format("the native[%s] not exist", action);
			callbackContext.callback(ICallback.ERROR, errorMsg);
			return;
		}
		
		// Any scope other than "singleton", including null, yields a prototype instance.
		Scope scope = Scope.prototype;
		if("singleton".equals(module.scope)){
			scope = Scope.singleton;
		}
		
		try {
			//获得本地扩展实例对象
			INative nativeInterface = (INative) ObjectFactory.getInstance().get(module.className, scope);
			nativeInterface.call(action, param, callbackContext, cite);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			logger.error(errorMsg,e);
			callbackContext.callback(ICallback.ERROR, errorMsg);
		}
	}
}
