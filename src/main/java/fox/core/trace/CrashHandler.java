/*
 * Records uncaught exceptions as text reports in a crash folder under the external cache root, and
 * later uploads and removes them. The constructor captures whichever default handler exists at
 * that moment; uncaughtException writes the report and then passes the exception to that captured
 * handler, or logs it when there was none. getLastCrashFile picks the newest report, and
 * uploadCrashToServer sends it through ReportUtil, deleting it only on a success code.
 */
package fox.core.trace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import fox.core.ICallback;
import fox.core.resource.FileUtils;
import fox.ninetales.FXPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 崩溃处理: 未捕获异常写入崩溃文件, 下次启动时上报
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static Logger logger = LoggerFactory.getLogger(CrashHandler.class);

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        this.context = context;
        // The handler is captured at construction, so the exception is passed on to whichever
        // handler was default at that moment, not to any handler set later.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private static File getCrashFileRoot() {
        // Uses the same root as FileUtils.getLocalExtCacheRoot, so reports fall back to the
        // internal cache when the external cache directory is null.
        String root = FileUtils.get().getLocalExtCacheRoot();
        File crashRoot = new File(root, "crash");
        if (!crashRoot.isDirectory()) {
            crashRoot.mkdirs();
        }
        return crashRoot;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any failure while writing, including an Error, is caught so that the exception still
        // reaches the previous handler.
        try {
            writeCrashFile(t, e);
        } catch (Throwable ex) {
            logger.error("写崩溃文件失败:" + ex.getMessage(), ex);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            logger.error("线程[" + t.getName() + "]未捕获异常", e);
        }
    }

    private void writeCrashFile(Thread t, Throwable e) throws Exception {
        Date now = new Date();
        String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(now);
        // The name combines a second-resolution timestamp with epoch milliseconds, which keeps two
        // crashes in the same second from overwriting each other.
        File file = new File(getCrashFileRoot(), String.format("crash-%s-%s.txt", date, now.getTime()));

        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            writer.println("time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now));
            String packageName = context.getPackageName();
            writer.println("package: " + packageName);
            try {
                // A failed version lookup writes "version: unknown" instead of aborting the
                // report.
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
                writer.println("versionName: " + pi.versionName);
                writer.println("versionCode: " + pi.versionCode);
            } catch (Exception ex) {
                writer.println("version: unknown");
            }
            writer.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
            writer.println("android: " + Build.VERSION.RELEASE + " (sdk " + Build.VERSION.SDK_INT + ")");
            writer.println("thread: " + t.getName());
            writer.println();
            e.printStackTrace(writer);
        }
    }

    /**
     * 最近的崩溃文件, 没有返回null
     */
    public static File getLastCrashFile() {
        File[] files = getCrashFileRoot().listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        // A linear scan finds the largest lastModified, and on a tie the file listed first wins;
        // an empty or unreadable folder returns null.
        File file = files[0];
        for (int i = 1; i < files.length; i++) {
            if (file.lastModified() < files[i].lastModified()) {
                file = files[i];
            }
        }
        return file;
    }

    /**
     * 上传崩溃文件, 成功后删除
     */
    public static void uploadCrashToServer(String sessionId, String uniqueId, File crashFile) {
        try {
            // keywords always holds five entries: the unique id followed by four empty strings.
            JSONArray keywords = new JSONArray();
            keywords.put(uniqueId);
            for (int i = 1; i < 5; i++) {
                keywords.put("");
            }

            Map<String, String> params = new HashMap<>();
            params.put("id", sessionId);
            params.put("appName", FXPlatform.getInstance().getContext().getPackageName());
            params.put("type", "_crash");

            // The uploaded name is rebuilt from the file's modification time and the session id,
            // not taken from the file's name on disk.
            String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date(crashFile.lastModified()));
            String fileName = String.format("crash-%s-%s.txt", date, sessionId);
            params.put("data", fileName);

            params.put("keywords", keywords.toString());
            params.put("time", String.valueOf(System.currentTimeMillis()));

            JSONObject res = ReportUtil.getInstance().report(params, crashFile);
            // A missing code defaults to ERROR, so only an explicit SUCCESS deletes the file; in
            // every other case the file stays on disk.
            if (res.optInt("code", ICallback.ERROR) == ICallback.SUCCESS) {
                crashFile.delete();
            } else {
                logger.warn("崩溃文件上传失败:" + res.optString("message"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }
}
