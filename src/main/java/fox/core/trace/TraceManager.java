/*
 * Boot step that, when tracing is enabled, installs a crash handler and uploads the last crash
 * file in the background. It then initializes record storage and starts the TraceReporter on its
 * own thread. Progress is reported to the boot context in both cases. stop halts the reporter,
 * writes any cached records and then closes storage.
 */
package fox.core.trace;

import android.content.Context;
import android.content.SharedPreferences;

import fox.ninetales.FXBoot;
import fox.ninetales.FXInterface;
import fox.ninetales.FXProgressContext;
import fox.ninetales.FXProgressStatus;

import java.io.File;

/***
 * 埋点上报启动器
 */
public class TraceManager extends FXBoot {

    private TraceReporter reporter;

    private void registerCrashHandler(Context context) {
        // The handler is installed before the upload thread starts. The upload uses the session id
        // and the device id stored under "_sys_fox_id", or "unknown".
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

        Thread thread = new Thread() {
            @Override
            public void run() {
                File crashFile = CrashHandler.getLastCrashFile();
                if (crashFile != null) {
                    SharedPreferences pref = context.getSharedPreferences("fox.core.trace",
                            Context.MODE_PRIVATE);

                    String sessionId = TraceConfig.getInstance()
                            .getSessionId();
                    String uniqueId = pref.getString("_sys_fox_id", "unknown");

                    CrashHandler.uploadCrashToServer(sessionId,
                            uniqueId, crashFile);
                }
            }
        };

        thread.start();
    }

    public void start(FXInterface fxInterface, FXProgressContext context) {
        context.work("初始化埋点管理器", 0d);
        // When tracing is disabled only progress is reported, and reporter stays null, so stop
        // does nothing.
        if (TraceConfig.getInstance().isEnabled()) {
            reporter = new TraceReporter();

            registerCrashHandler(fxInterface.getContext());

            // Storage is initialized before the reporter thread starts.
            TraceDBStorage.getInstance().init();

            Thread thread = new Thread() {
                @Override
                public void run() {
                    reporter.start();
                }
            };
            thread.start();
        }
        context.work("初始化埋点管理器", 100d);
        context.done(FXProgressStatus.SUCCESS);
    }

    public void stop(FXInterface fxInterface) {
        if (reporter != null) {
            reporter.stop();

            // flush runs on the calling thread before destroy, so cached records are written
            // before the database is closed.
            TraceDBStorage.getInstance().flush();
            TraceDBStorage.getInstance().destroy();
        }
    }
}
