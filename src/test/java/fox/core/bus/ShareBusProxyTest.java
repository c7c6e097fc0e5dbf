/*
 * Checks that two ShareBusProxy instances on different web views share one store for put, get,
 * remove and clear.
 */
package fox.core.bus;

import fox.core.FoxTestBase;
import fox.core.plugins.bus.ShareBusProxy;
import fox.ninetales.FXArgs;
import fox.ninetales.engine.FXWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ShareBusProxyTest extends FoxTestBase {

	private static Object sync(ShareBusProxy bus, String action, Object... args) {
		// Wraps the arguments in a JSONArray as FXArgs and runs the action synchronously,
		// returning its result.
		return bus.syncExecute(action, new FXArgs(new JSONArray(java.util.Arrays.asList(args))));
	}

	@Test
	public void twoAppsShareWhatIsPutRemovedAndCleared() throws Exception {
		ShareBusProxy a = new ShareBusProxy();
		a.initialize(fx, webView);
		ShareBusProxy b = new ShareBusProxy();
		b.initialize(fx, new FXWebView(activity));

		JSONObject value = new JSONObject().put("user", "li");
		assertEquals(true, sync(a, "put", "bus-user", value));
		assertEquals(value, sync(b, "get", "bus-user"));
		assertEquals(value, sync(b, "remove", "bus-user"));
		assertNull(sync(a, "get", "bus-user"));

		sync(a, "put", "bus-k1", "v1");
		// The upper-case action name is expected to behave like put.
		sync(b, "PUT", "bus-k2", 2);
		assertEquals(true, sync(b, "clear"));
		assertNull(sync(a, "get", "bus-k1"));
		assertNull(sync(a, "get", "bus-k2"));

		// peek answers false for a key that clear removed.
		assertEquals(false, sync(a, "peek", "bus-k1"));
	}
}
