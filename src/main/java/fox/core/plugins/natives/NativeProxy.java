/*
 * JavaScript bridge that forwards native calls to NativeManager and turns callback codes into
 * success, process or error replies to the page. pluginInitialize calls reset before init so that
 * the registry is reloaded.
 */
package fox.core.plugins.natives;

import fox.core.AProxy;
import fox.core.Cite;
import fox.core.ICallback;
import fox.core.util.JsonResult;
import fox.ninetales.engine.JavascriptInterface;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地扩展代理，收发来自JavaScript的本地功能请求<br>
 */
public class NativeProxy extends AProxy {
	private static Logger logger = LoggerFactory.getLogger(NativeProxy.class);
	
	public NativeProxy() {
	}

	@Override
	public void pluginInitialize() {
		NativeManager nativeManager = NativeManager.getInstance();
		//加载扩展 - 必须在init()之前调用，用于重置注册的扩展模块
		nativeManager.reset();
		nativeManager.init();
	}
	@JavascriptInterface
	public void call(String action, String param) {
		// For SUCCESS and PROCESSING, data goes in the result's data field. Any other code moves
		// data's string form, or "" when data is null, into the message and leaves the data empty.
		ICallback fn = (code, data)->{
			if(code==ICallback.SUCCESS){
				JSONObject jsonObject = JsonResult.wrap(code, "", data);
				success(jsonObject);
			}else if(code==ICallback.PROCESSING){
				// 处理中的中间结果
				JSONObject jsonObject = JsonResult.wrap(code, "", data);
				process(jsonObject);
			}else{
				String message = data==null?"":data.toString();
				JSONObject jsonObject = JsonResult.wrap(code, message, "");
				error(jsonObject);
			}
		};
		NativeManager nativeManager = NativeManager.getInstance();
		Cite cite = new Cite(getAppName(), getAppType(), getWebView());
		nativeManager.call(action, param, fn, cite);
	}
}
