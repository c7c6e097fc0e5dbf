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
        long key = seed.getAndAdd(1);
        return String.valueOf(key);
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
        ConfigPreference pref = ConfigPreference.getInstance();
        long delay = pref.getLong("loading", "close_delay", 250l);
        Runnable runnable = () -> {
            try {
                Thread.sleep(delay);
            } catch (Exception e) {

            }
            synchronized (keys) {
                if (!keys.remove(key)) {
                    return;
                }
                if (keys.size() > 0) {
                    return;
                }
                Runnable toRunable = () -> {
                    if (instance != null) {
                        instance.close();
                        instance = null;
                    }
                };
                FXThreadExecutor.getInstance().runOnUIThread(toRunable);
            }
        };
        FXThreadExecutor.getInstance().runOnThread(runnable);
    }

}
