/*
 * Checks PreferenceProxy against ConfigPreference. Values set through the proxy are read back,
 * still present after ConfigPreference is reset, and win over entries from the default settings
 * file.
 */
package fox.core;

import fox.core.plugins.preference.PreferenceProxy;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileUtils;
import fox.ninetales.engine.FXAppType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PreferenceProxyTest extends FoxTestBase {

	@Test
	public void setThenGetAnswersTheValueAndSurvivesAFreshRead() throws Exception {
		PreferenceProxy proxy = proxy(PreferenceProxy.class, FXAppType.MAIN_APP);
		proxy.set("web", "url", "http://127.0.0.1/a?b=c");
		assertEquals("http://127.0.0.1/a?b=c", proxy.get("web", "url", "none"));

		// After reset the stored value must still come back, and an unknown key must get the
		// supplied default.
		ConfigPreference.getInstance().reset();
		assertEquals("http://127.0.0.1/a?b=c", proxy.get("web", "url", "none"));
		assertEquals("none", proxy.get("web", "other", "none"));
	}

	@Test
	public void customValueWinsOverTheDefaultSettingsFile() throws Exception {
		// Writes the settings file named by the resource, one mark/key = value entry per
		// CRLF-terminated line.
		FileUtils.get().setContentAsString(FileUtils.get().getRootFile(activity.getString(R.string.fox_core_configuration_file)),
				"web/title = default\r\nweb/lang = zh\r\n", "UTF-8");
		ConfigPreference.getInstance().reset();
		PreferenceProxy proxy = proxy(PreferenceProxy.class, FXAppType.MAIN_APP);
		assertEquals("default", proxy.get("web", "title", "none"));

		proxy.set("web", "title", "custom");
		ConfigPreference.getInstance().reset();
		assertEquals("custom", proxy.get("web", "title", "none"));
		assertEquals("zh", proxy.get("web", "lang", "none"));
	}
}
