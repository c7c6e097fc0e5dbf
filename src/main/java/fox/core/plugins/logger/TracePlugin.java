/*
 * Handles script tracing calls. "uploadLogFile" asks LogFileReporter to send the app's logs. Any
 * other action writes one trace record with a type, data and five keywords, but only when the
 * app's Tracer is enabled. The result is always SUCCESS, and it is also pushed via success for
 * async calls.
 */
package fox.core.plugins.logger;

import fox.core.APlugin;
import fox.core.ICallback;
import fox.core.trace.LogFileReporter;
import fox.core.trace.Tracer;
import fox.core.util.JsonResult;
import fox.ninetales.FXArgs;
import fox.ninetales.FXCallbackContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端日志功能插件
 */
public class TracePlugin extends APlugin {
	private static Logger logger = LoggerFactory.getLogger(TracePlugin.class);

	@Override
	public Object execute(String action, FXArgs args,
			FXCallbackContext callbackContext) {
		String appName = callbackContext.getAppName();
		if ("uploadLogFile".equals(action)) {
			LogFileReporter.uploadLogToServer(appName);
		} else {
			Tracer tracer = Tracer.get(appName);
			if (tracer.isEnabled()) {
				String type = args.optString(0);
				String data = args.optString(1);
				JSONArray array = args.optJSONArray(2);
				// 默认字段扩展为5个
				String[] keywords = new String[5];
				// Keywords are always exactly five: ["a","b"] becomes ["a","b","","",""], a
				// missing array gives five empty strings, and entries past the fifth are dropped.
				for (int i = 0; i < keywords.length; i++) {
					if (array != null && i < array.length()) {
						keywords[i] = array.optString(i);
					} else {
						keywords[i] = "";
					}
				}
				tracer.log(type, data, keywords);
			}
		}
		JSONObject res = JsonResult.wrap(ICallback.SUCCESS, "", "");
		if (callbackContext.isAsync()) {
			callbackContext.success(res);
		}
		return res;
	}
}
