/*
 * Supplies a per-device id through a callback. load reads the id from SharedPreferences; on first
 * use it derives one from ANDROID_ID or a random UUID and stores it. get calls the callback on the
 * same thread, with SUCCESS and the id, or with ERROR and the exception message.
 */
package fox.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import fox.core.ICallback;
import fox.ninetales.FXPlatform;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设备唯一标识, 保存在 SharedPreferences "fox.core.trace" 的 "_sys_fox_id" 中(埋点/日志上报也读取此值)
 */
public class UniqueID {

    private static Logger logger = LoggerFactory.getLogger(UniqueID.class);

    private static final String PREF_NAME = "fox.core.trace";
    private static final String KEY = "_sys_fox_id";

    public static void get(ICallback callback) {
        String id;
        try {
            id = load();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            callback.callback(ICallback.ERROR, e.getMessage());
            return;
        }
        callback.callback(ICallback.SUCCESS, id);
    }

    /**
     * Synchronized so two first-time callers cannot each create and store a different random id.
     */
    private static synchronized String load() {
        Context context = FXPlatform.getInstance().getContext();
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(KEY, null);
        if (id == null || id.length() == 0) {
            // 由ANDROID_ID派生(同一设备稳定), 取不到时随机生成
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null || androidId.length() == 0) {
                id = UUID.randomUUID().toString();
            } else {
                // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always maps to the
                // same id.
                id = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();
            }
            // apply writes to disk in the background, but later reads in this process already see
            // the new value.
            pref.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
