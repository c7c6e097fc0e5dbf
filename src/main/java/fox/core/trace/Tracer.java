/*
 * Hands out one Tracer per app name from a shared map. While tracing is enabled in TraceConfig,
 * each logged event is pushed into TraceDBStorage with its keywords packed as a JSON array and the
 * current time in milliseconds as a string; TraceReporter later drains that storage.
 */
package fox.core.trace;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 埋点记录器(每个应用一个)
 */
public class Tracer {

    private static final int KEYWORD_SIZE = 5;

    private static Map<String, Tracer> tracers = new HashMap<>();

    private String appName;

    private Tracer(String appName) {
        this.appName = appName;
    }

    public static Tracer get(String appName) {
        // Locking the map means concurrent first calls for the same name get one shared instance.
        synchronized (tracers) {
            Tracer tracer = tracers.get(appName);
            if (tracer == null) {
                tracer = new Tracer(appName);
                tracers.put(appName, tracer);
            }
            return tracer;
        }
    }

    public boolean isEnabled() {
        return TraceConfig.getInstance().isEnabled();
    }

    /**
     * 记录埋点, 关键字不足5个时以空串补齐
     */
    public void log(String type, String data, String... keywords) {
        if (!isEnabled()) {
            return;
        }
        JSONArray array = new JSONArray();
        int len = keywords == null ? 0 : keywords.length;
        // Null entries become empty strings and extra keywords are kept. For example, ("a", null)
        // gives ["a","","","",""], and seven keywords stay seven.
        for (int i = 0; i < Math.max(len, KEYWORD_SIZE); i++) {
            array.put(i < len && keywords[i] != null ? keywords[i] : "");
        }
        String time = String.valueOf(System.currentTimeMillis());
        TraceDBStorage.getInstance().push(appName, type, data, array.toString(), time);
    }
}
