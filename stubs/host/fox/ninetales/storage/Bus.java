// Stands in for the Ninetales engine: a shared key/value store fed by JS argument lists.
package fox.ninetales.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bus {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    protected Bus() {
    }

    /** args = [key, value]: stores value under key (a null value removes it); true when stored. */
    public Object put(Object[] args) {
        if (args == null || args.length < 2 || args[0] == null) {
            return false;
        }
        String key = String.valueOf(args[0]);
        if (args[1] == null) {
            values.remove(key);
        } else {
            values.put(key, args[1]);
        }
        return true;
    }

    /** args = [key]: the value, or null. */
    public Object get(Object[] args) {
        if (args == null || args.length < 1 || args[0] == null) {
            return null;
        }
        return values.get(String.valueOf(args[0]));
    }

    /** args = [key]: the removed value, or null. */
    public Object remove(Object[] args) {
        if (args == null || args.length < 1 || args[0] == null) {
            return null;
        }
        return values.remove(String.valueOf(args[0]));
    }

    public void clear() {
        values.clear();
    }
}
