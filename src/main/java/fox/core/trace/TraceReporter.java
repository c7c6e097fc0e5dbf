/*
 * Runs a blocking report loop: start waits one report interval on a private lock, then drains
 * stored trace records in batches and sends each batch through ReportUtil. Each record becomes a
 * JSON row tagged with the session id and the device id. stop clears the running flag and wakes
 * the waiting loop, so start returns after the current wait or batch. A failed batch is pushed
 * back into storage and ends that cycle. The device id is set by the UniqueID callback in the
 * constructor and stays "unknown" if that lookup fails.
 */
package fox.core.trace;

import fox.core.ICallback;
import fox.core.util.UniqueID;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 埋点上报: 按上报间隔从存储中取出埋点数据分批上报
 */
public class TraceReporter {

    private static Logger logger = LoggerFactory.getLogger(TraceReporter.class);

    private final Object lock = new Object();

    // 构造即就绪: stop 早于 start 时不再启动上报循环
    private volatile boolean running = true;

    // 设备唯一标识(同时存入 SharedPreferences, 崩溃/日志上报读取)
    private String uniqueId = "unknown";

    public TraceReporter() {
        UniqueID.get((code, result) -> {
            if (code == ICallback.SUCCESS) {
                uniqueId = String.valueOf(result);
            }
        });
    }

    public void start() {
        TraceConfig config = TraceConfig.getInstance();
        long interval = config.getReportInterval();
        while (running) {
            synchronized (lock) {
                try {
                    lock.wait(interval);
                } catch (InterruptedException e) {
                    // An interrupt is treated like stop: the loop exits without reporting again.
                    running = false;
                }
            }
            // Checked again after the wait, so a stop that arrives during the wait ends the loop
            // before another report.
            if (!running) {
                break;
            }
            try {
                report(config);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public void stop() {
        running = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void report(TraceConfig config) throws Exception {
        TraceDBStorage storage = TraceDBStorage.getInstance();
        // 先把缓存持久化, 使本周期内的埋点都能上报
        storage.flush();
        // The batch size is at least 1, so a zero or negative flush size still drains records one
        // at a time.
        int limit = Math.max(config.getFlushSize(), 1);
        String sessionId = config.getSessionId();
        List<Recorder> list;
        // Each round asks poll for up to limit records. The loop ends on an empty batch, on a
        // failed upload, or when stop clears running between batches.
        while (running && (list = storage.poll(limit)).size() > 0) {
            JSONArray array = new JSONArray();
            for (Recorder rec : list) {
                JSONObject row = new JSONObject();
                row.put("id", sessionId);
                row.put("uniqueId", uniqueId);
                row.put("appName", rec.name);
                row.put("type", rec.type);
                row.put("data", rec.data);
                row.put("keywords", rec.keywords);
                row.put("time", rec.time);
                array.put(row);
            }
            JSONObject res = ReportUtil.getInstance().report(array);
            // A null response, or one without a numeric code, counts as ERROR. For example, {}
            // gives ERROR and the batch goes back to storage.
            int code = res == null ? ICallback.ERROR : res.optInt("code", ICallback.ERROR);
            if (code != ICallback.SUCCESS) {
                // 上报失败, 放回存储, 下个周期重试
                logger.warn("埋点上报失败:" + (res == null ? "" : res.optString("message")));
                for (Recorder rec : list) {
                    storage.push(rec.name, rec.type, rec.data, rec.keywords, rec.time);
                }
                break;
            }
        }
    }
}
