/*
 * Exposes get and set to the JavaScript side, reading and writing string values in the shared
 * ConfigPreference store under a mark and key.
 */
package fox.core.plugins.preference;

import fox.core.preference.ConfigPreference;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.JavascriptInterface;

public class PreferenceProxy extends FXProxy {

	@JavascriptInterface
	public String get(String mark, String key, String defaultValue) {
		ConfigPreference pref = ConfigPreference.getInstance();
		return pref.getString(mark, key, defaultValue);
	}

	@JavascriptInterface
	public void set(String mark, String key, String value) {
		ConfigPreference pref = ConfigPreference.getInstance();
		pref.putString(mark, key, value);
		// Each set is followed immediately by its own flush call.
		pref.flush();
	}

}
