// Stands in for the Ninetales engine: the global notification subject.
package fox.ninetales.notification;

import fox.ninetales.FXThreadExecutor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager {
    private static Logger logger = LoggerFactory.getLogger(NotificationManager.class);

    private static final ISubject subject = new Subject();

    public static ISubject getSubject() {
        return subject;
    }

    private static class Subject implements ISubject {
        private final Map<String, List<IObserver>> observers = new ConcurrentHashMap<>();

        @Override
        public void addObserver(String type, IObserver observer) {
            observers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(observer);
        }

        @Override
        public void removeObserver(String type) {
            observers.remove(type);
        }

        @Override
        public void asyncNotifyObserver(String type, Object message) {
            List<IObserver> list = observers.get(type);
            if (list == null || list.isEmpty()) {
                return;
            }
            FXThreadExecutor.getInstance().runOnThread(() -> {
                for (IObserver observer : list) {
                    try {
                        observer.onMessage(type, message);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }
            });
        }
    }
}
