// Stands in for the Ninetales engine: the kind of app a web view shows.
package fox.ninetales.engine;

public enum FXAppType {
    MAIN_APP, H5_APP;

    /** Case-insensitive name; null or unknown gives H5_APP. */
    public static FXAppType parse(String type) {
        if (type != null) {
            for (FXAppType t : values()) {
                if (t.name().equalsIgnoreCase(type.trim())) {
                    return t;
                }
            }
        }
        return H5_APP;
    }
}
