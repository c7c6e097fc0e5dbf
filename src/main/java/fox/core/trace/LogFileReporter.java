/*
 * Uploads the most recently modified file in the "log" folder under the external cache root
 * through ReportUtil. The upload carries the session id, the app name, a generated file name and
 * keywords holding the stored device id. It runs on a newly started thread.
 */
package fox.core.trace;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import fox.core.resource.FileUtils;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class LogFileReporter {

    public static File getLogFileRoot() {

        String root = FileUtils.get().getLocalExtCacheRoot();

        File logRoot = new File(root, "log");

        if (!logRoot.isDirectory()) {
            // The result of mkdirs is not checked, so the returned File may still not exist.
            logRoot.mkdirs();
        }
        return logRoot;
    }

    public static File getLastLogFile() {

        File logRoot = getLogFileRoot();
        if (!logRoot.isDirectory()) {
            return null;
        }

        File[] files = logRoot.listFiles();

        if (files == null || files.length == 0) {
            return null;
        }

        // A linear scan keeps the file with the largest lastModified; on a tie the earlier entry
        // in the listing wins, and subdirectories count as candidates too.
        File file = files[0];
        for (int i = 1; i < files.length; i++) {
            if (file.lastModified() < files[i].lastModified()) {
                file = files[i];
            }
        }

        return file;
    }

    /**
     * 上传日志文件
     */
    private static void upload(String appName) {

        try {
            File file = getLastLogFile();
            if (file == null) {
                return;
            }

            Context context = FXPlatform.getInstance().getContext();

            String sessionId = TraceConfig.getInstance().getSessionId();

            SharedPreferences pref = context.getSharedPreferences("fox.core.trace", Context.MODE_PRIVATE);
            String uniqueId = pref.getString("_sys_fox_id", "unknown");

            JSONArray keywords = new JSONArray();
            keywords.put(uniqueId);
            // The keywords array always has five entries: the device id followed by four empty
            // strings.
            for (int i = 1; i < 5; i++) {
                keywords.put("");
            }

            Map<String, String> params = new HashMap<>();
            params.put("id", sessionId);
            params.put("appName", appName);
            params.put("type", "_logger");

            // Uses the local time zone, so data holds a name of the form
            // logger-<yyyy_MM_dd_HH_mm_ss>-<sessionId>.txt.
            String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            String fileName = String.format("logger-%s-%s.txt", date, sessionId);
            params.put("data", fileName);

            params.put("keywords", keywords.toString());
            params.put("time", String.valueOf(System.currentTimeMillis()));

            ReportUtil.getInstance().report(params, file);

        } catch (Exception e) {
            // Failures are only logged; the caller gets no result or exception.
            Log.e("Fox", e.getMessage(), e);
        }
    }

    /**
     * Returns at once; the upload runs on its own unnamed thread.
     */
    public static void uploadLogToServer(final String appName) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                upload(appName);
            }
        };
        thread.start();
    }
}
