/*
 * Singleton that sends trace data to a URL built as address/appName/path.do from TraceConfig. The
 * data goes either as a JSON array body or as a file upload with form fields through
 * HttpRequester. Configuration is read once when the instance is created, so later changes are not
 * picked up.
 */
package fox.core.trace;

import fox.core.ICallback;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.util.JsonResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil {

    /**
     * Source of trace ids: it starts at 0 and every JSON report takes the next value, and the
     * atomic increment gives concurrent calls distinct ids.
     */
    private AtomicLong traceSeed = new AtomicLong(0);

    private String encoding = "UTF-8";

    private String address;

    private String appName;
    private String path;

    private static ReportUtil instance = new ReportUtil();

    public static ReportUtil getInstance() {
        return instance;
    }

    private ReportUtil() {
        TraceConfig config = TraceConfig.getInstance();
        address = config.getReportAddress();
        appName = config.getReportAppName();
        path = config.getReportPath();
    }

    private String getTraceId() {
        return String.valueOf(traceSeed.getAndAdd(1));
    }

    public JSONObject report(JSONArray array) {

        String reqData = array.toString();
        HttpRequester requester = HttpRequester.get(appName);

        // With address "A", appName "a" and path "p", the URL is "A/a/p.do"; empty settings still
        // produce a URL such as "//.do".
        String url = String.format("%s/%s/%s.do", address, appName, path);

        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");

        String traceId = getTraceId();

        return requester.request(url, header, reqData, encoding, -1, false, traceId);
    }

    public JSONObject report(Map<String, String> info, File crashFile) throws Exception {

        String url = String.format("%s/%s/%s.do", address, appName, path);
        HttpResponse response = HttpRequester.get(appName).directUpload(url, null, info, crashFile, -1, false);

        // Only status 200 counts as success; any other code wraps the response body under the
        // error code with the message "fail".
        if (response.code == 200) {
            String res = response.getDataAsString();
            return JsonResult.wrap(ICallback.SUCCESS, "success", res);
        }

        String res = response.getDataAsString();
        return JsonResult.wrap(ICallback.ERROR, "fail", res);
    }
}
