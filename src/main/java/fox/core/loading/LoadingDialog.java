/*
 * Reference-counts a shared loading cover. open issues a unique key from a counter and adds it to
 * keys; only the first key in an empty set loads the Cover adapter and shows it on the UI thread.
 * close waits the configured delay on a background thread, then removes its key, and the cover is
 * closed on the UI thread only when the set becomes empty. For example, two opens give "0" and
 * "1"; close("0") leaves {"1"} and the cover stays, while close("1") hides it.
 */
package fox.core.loading;

import fox.core.delegate.Cover;
import fox.core.preference.ConfigPreference;
import fox.ninetales.FXThreadExecutor;
import fox.ninetales.adapter.AdapterManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingDialog {

    private static Logger logger = LoggerFactory.getLogger(LoadingDialog.class);

    private static AtomicLong seed = new AtomicLong(0);

    private static Set<String> keys = new HashSet<String>();

    private static Object fromObject = new Object();

    private static Cover instance;

    private static String generateKey() {
        return String.valueOf(seed.getAndAdd(1));
    }

    public static String open() {
        final String key = generateKey();
        synchronized (keys) {
            keys.add(key);
            if (keys.size() == 1) {
                Runnable runnable = () -> {
                    instance = (Cover) AdapterManager.getInstance().loadAdapter(fromObject, Cover.class);
                    instance.open();
                };
                FXThreadExecutor.getInstance().runOnUIThread(runnable);
            }
        }
        return key;
    }

    public static void close(String key) {
        if (key == null) {
            return;
        }
        long delay = ConfigPreference.getInstance().getLong("loading", "close_delay", 250l);
        Runnable runnable = () -> {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {

            }
            synchronized (keys) {
                // Unknown or already closed keys are ignored here, so a double close cannot hide a
                // cover that another caller still holds.
                if (!keys.remove(key)) {
                    return;
                }
                if (keys.size() > 0) {
                    return;
                }
                Runnable toRunnable = () -> {
                    if (instance != null) {
                        instance.close();
                        instance = null;
                    }
                };
                FXThreadExecutor.getInstance().runOnUIThread(toRunnable);
            }
        };
        FXThreadExecutor.getInstance().runOnThread(runnable);
    }

}
