/*
 * Reads and writes a "scale" string in the "fox.core.version" config section, defaulting to empty;
 * set flushes immediately.
 */
package fox.core.version;

import fox.core.preference.ConfigPreference;

public class VersionScale {
    //范围标记
    public static String get() {
        return ConfigPreference.getInstance().getString("fox.core.version", "scale", "");
    }

    public static void set(String scale) {
        ConfigPreference pref = ConfigPreference.getInstance();
        pref.putString("fox.core.version", "scale", scale);
        pref.flush();
    }
}
