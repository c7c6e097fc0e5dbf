/*
 * Singleton holding trace settings read once from the "trace" section of ConfigPreference: the
 * enable switch, report interval, target address, app name and path, flush size and storage cap.
 * It also holds a random session id created per instance. The flush size and storage cap default
 * to integer resources and are overridden by preference values when present.
 */
package fox.core.trace;

import android.content.Context;
import android.content.res.Resources;

import fox.core.R;
import fox.core.preference.ConfigPreference;
import fox.ninetales.FXPlatform;

import java.util.UUID;

public class TraceConfig {

    public static final String mark = "trace";

    private boolean enabled = false;

    private long interval;

    private String address;

    private String appName;

    private String path;

    private int flushSize;
    private int maxStorageSize;

    private String sessionId;

    /**
     * Created when the class is first used, so ConfigPreference and FXPlatform's main activity
     * must already be available at that point.
     */
    public static TraceConfig instance = new TraceConfig();

    public static TraceConfig getInstance() {
        return instance;
    }

    private TraceConfig() {
        ConfigPreference pref = ConfigPreference.getInstance();
        enabled = pref.getBoolean(mark, "enabled", false);
        interval = pref.getLong(mark, "interval", 5000l);
        // The string settings are trimmed and default to empty strings, so an unset address still
        // yields a value rather than null.
        address = pref.getString(mark, "address", "").trim();
        appName = pref.getString(mark, "appName", "").trim();
        path = pref.getString(mark, "path", "").trim();

        Context context = FXPlatform.getInstance().getMainActivity();
        Resources resources = context.getResources();


        int maxStorageSize = resources.getInteger(R.integer.fox_core_trace_max_storage_size);
        int flushSize = resources.getInteger(R.integer.fox_core_trace_flush_size);

        this.maxStorageSize = pref.getInt(mark, "maxStorageSize", maxStorageSize);
        this.flushSize = pref.getInt(mark, "flushSize", flushSize);

        // A new UUID is made once per process, so every upload from one run shares the same
        // session id.
        sessionId = UUID.randomUUID().toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getReportInterval() {
        return interval;
    }

    public String getReportAddress() {
        return address;
    }

    public String getReportAppName() {
        return appName;
    }

    public String getReportPath() {
        return path;
    }

    public int getFlushSize() {
        return flushSize;
    }

    public int getMaxStorageSize() {
        return maxStorageSize;
    }
}
