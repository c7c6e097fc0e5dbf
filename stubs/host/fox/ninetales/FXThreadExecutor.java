// Stands in for the Ninetales engine: runs work on the UI thread or on a background thread.
package fox.ninetales;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FXThreadExecutor {
    private static final FXThreadExecutor instance = new FXThreadExecutor();

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fx-worker");
        t.setDaemon(true);
        return t;
    });

    public static FXThreadExecutor getInstance() {
        return instance;
    }

    public void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void runOnThread(Runnable runnable) {
        executor.execute(runnable);
    }
}
