// Stands in for the Ninetales engine: instances by class name (new each time, or one shared).
package fox.ninetales.prototype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectFactory {
    private static final ObjectFactory instance = new ObjectFactory();

    private final Map<String, Object> singletons = new ConcurrentHashMap<>();

    public static ObjectFactory getInstance() {
        return instance;
    }

    public Object get(String className, Scope scope) throws Exception {
        if (scope != Scope.singleton) {
            return create(className);
        }
        Object object = singletons.get(className);
        if (object == null) {
            synchronized (singletons) {
                object = singletons.get(className);
                if (object == null) {
                    object = create(className);
                    singletons.put(className, object);
                }
            }
        }
        return object;
    }

    private Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
