/*
 * Checks that SessionProxy keeps one session id per app name, while names in the share list read
 * and write the main app's session. app() binds a new H5 proxy to a name and initializes it. The
 * share list is set, added to and trimmed through the main proxy, and the finally block restores
 * the manager's earlier list so other tests start from it.
 */
package fox.core.comm;

import fox.core.FoxTestBase;
import fox.core.plugins.comm.SessionProxy;
import fox.ninetales.engine.FXAppType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SessionProxyTest extends FoxTestBase {

	private SessionProxy app(String name) {
		SessionProxy proxy = new SessionProxy();
		proxy.bind(name, FXAppType.H5_APP, webView, fx);
		proxy.pluginInitialize();
		return proxy;
	}

	@Test
	public void eachAppKeepsItsIdAndSharedNamesReadTheDefaultSession() throws Exception {
		SessionProxy main = proxy(SessionProxy.class, FXAppType.MAIN_APP);
		SessionProxy crm = app("session-crm");
		SessionProxy shop = app("session-shop");
		String[] before = SessionManager.getInstance().getShareNames();
		try {
			main.setId("main-1");
			crm.setId("crm-1");
			assertEquals("main-1", main.getId());
			assertEquals("crm-1", crm.getId());
			assertEquals("", shop.getId());

			main.setShareNames("[\"session-shop\",\"session-x\"]");
			main.addShareName("session-y");
			main.removeShareName("session-x");
			String names = main.getShareNames().toString();
			assertTrue(names, names.contains("\"session-shop\"") && names.contains("\"session-y\"") && !names.contains("session-x"));
			// session-shop is now shared, so it reads the main id, and setting it through shop
			// changes what main reads.
			assertEquals("main-1", shop.getId());
			shop.setId("main-2");
			assertEquals("main-2", main.getId());

			// Removing crm's session empties only crm's id and leaves the main one.
			crm.remove();
			assertEquals("", crm.getId());
			assertEquals("main-2", main.getId());
		} finally {
			SessionManager.getInstance().setShareNames(before);
		}
	}
}
