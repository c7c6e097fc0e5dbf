/*
 * Buffers trace records in memory and writes them to the database through DBManager in batches.
 * push appends to a shared cache and, once it holds flushSize records, submits a flush to a
 * ten-thread pool. flush moves the whole cache into a local list under the lock before writing.
 * init must run before push, poll or flush, because it creates the DBManager and sets flushSize.
 */
package fox.core.trace;

import android.content.Context;

import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TraceDBStorage {

    private static TraceDBStorage instance = new TraceDBStorage();

    public static TraceDBStorage getInstance() {
        return instance;
    }

    private List<Recorder> cache
            = new ArrayList<>();

    private DBManager dbManager;

    private int flushSize;

    private ExecutorService threadPool = Executors.newFixedThreadPool(10);

    private TraceDBStorage() {
    }

    public void push(String name, String type, String data, String keywords, String time) {
        Recorder recorder = new Recorder(name, type, data, keywords, time);

        // The size is read under the lock but the flush is submitted after the lock is released,
        // so several pushes may each schedule a flush; later ones find an empty cache and write
        // nothing.
        int size = -1;
        synchronized (cache) {
            cache.add(recorder);
            size = cache.size();
        }

        if (size >= flushSize) {
            threadPool.execute(() -> flush());
        }
    }

    public List<Recorder> poll(int limit) {
        return dbManager.poll(limit);
    }

    //持久化
    public void flush() {

        List<Recorder> list = new ArrayList<>();
        synchronized (cache) {
            list.addAll(cache);
            cache.clear();
        }

        // An empty snapshot skips the database entirely.
        if (list.size() > 0) {
            dbManager.add(list);
        }
    }

    public void init() {
        TraceConfig traceConfig = TraceConfig.getInstance();
        int maxSize = traceConfig.getMaxStorageSize();

        Context context = FXPlatform.getInstance().getContext();

        dbManager = new DBManager(context, maxSize);

        flushSize = traceConfig.getFlushSize();
    }

    /**
     * shutdown stops new tasks but lets queued flushes run. A fresh pool replaces it so that
     * storage can be started again after init.
     */
    public void destroy() {
        dbManager.closeDB();
        // 结束线程池的线程，换一个空闲的线程池供再次启动
        threadPool.shutdown();
        threadPool = Executors.newFixedThreadPool(10);
    }
}
