// Stands in for the Ninetales engine: the arguments of a JS call to an FXPlugin.
package fox.ninetales;

import org.json.JSONArray;

public class FXArgs {
    private final JSONArray args;

    public FXArgs(JSONArray args) {
        this.args = args == null ? new JSONArray() : args;
    }

    public int length() {
        return args.length();
    }

    public Object opt(int index) {
        return args.opt(index);
    }

    public JSONArray optJSONArray(int index) {
        return args.optJSONArray(index);
    }

    public String optString(int index) {
        return args.optString(index);
    }
}
