/*
 * Base for Robolectric tests of plugin proxies. Before each test it builds an Activity, registers
 * it with FXPlatform along with a new FXInterface, puts one web view into FXBridgeSet under app
 * "main", and resets ConfigPreference. Tests create bound proxies with proxy, capture what a JS
 * call receives through call and Calls, and write settings with setting.
 */
package fox.core;

import android.app.Activity;
import android.os.Looper;

import fox.core.preference.ConfigPreference;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXPluginResult;
import fox.ninetales.FXProxy;
import fox.ninetales.engine.FXAppType;
import fox.ninetales.engine.FXBridge;
import fox.ninetales.engine.FXBridgeSet;
import fox.ninetales.engine.FXWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sets up the engine stand-in as the host does: an Activity, FXPlatform, FXInterface and one app's web view. */
@RunWith(RobolectricTestRunner.class)
public abstract class FoxTestBase {
	protected static final String APP = "main";

	protected Activity activity;
	protected FXInterface fx;
	protected FXWebView webView;

	@Before
	public void setUpHost() {
		// setup drives the activity through its creation lifecycle, so it can serve as Context and
		// host.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		fx = new FXInterface(activity);
		FXPlatform.getInstance().setup(activity, fx);
		webView = new FXWebView(activity);
		FXBridgeSet.getInstance().put(new FXBridge(APP, webView));
		ConfigPreference.getInstance().reset();
	}

	/** A proxy bound to the app, as the engine binds it. */
	protected <T extends FXProxy> T proxy(Class<T> type, FXAppType appType) throws Exception {
		// Requires an accessible no-argument constructor on the proxy class.
		T proxy = type.getDeclaredConstructor().newInstance();
		proxy.bind(APP, appType, webView, fx);
		proxy.pluginInitialize();
		return proxy;
	}

	/** Starts a JS call on the proxy: what JS would receive goes to the returned Calls. */
	protected Calls call(FXProxy proxy, boolean async) {
		Calls calls = new Calls(async);
		proxy.setCallbackContext(calls.context);
		return calls;
	}

	protected void setting(String mark, String key, String value) {
		ConfigPreference pref = ConfigPreference.getInstance();
		pref.putString(mark, key, value);
		// Each call flushes, so tests need no separate save step.
		pref.flush();
	}

	/** What JS received for one call. */
	public static class Calls implements FXCallbackContext.Listener {
		public final FXCallbackContext context;
		public final List<Object> results = new ArrayList<>();
		public final List<Object> progress = new ArrayList<>();
		public final List<String> events = new ArrayList<>();
		public FXPluginResult.Status status;

		Calls(boolean async) {
			context = new FXCallbackContext(APP, async, this);
		}

		/**
		 * Synchronized because results may arrive on worker threads while await polls the lists.
		 */
		@Override
		public synchronized void onResult(FXCallbackContext context, FXPluginResult.Status status, Object message, boolean keepCallback) {
			// keepCallback results are progress updates. Only a final result sets status and can
			// be returned by await.
			if (keepCallback) {
				progress.add(message);
			} else {
				this.status = status;
				results.add(message);
			}
		}

		@Override
		public synchronized void onEvent(FXCallbackContext context, String eventName, String data) {
			events.add(eventName + ":" + data);
		}

		/** Waits for the final callback, running the main looper meanwhile. */
		public JSONObject await() throws Exception {
			// After 30 seconds without a final result, fail throws an AssertionError.
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				// idle runs tasks already posted to the main looper, such as runOnUiThread work,
				// before the results are checked.
				shadowOf(Looper.getMainLooper()).idle();
				synchronized (this) {
					if (!results.isEmpty()) {
						Object r = results.get(0);
						// Only the first final result is returned; a non-JSON result is wrapped as
						// {"message": result}.
						return r instanceof JSONObject ? (JSONObject) r : new JSONObject().put("message", r);
					}
				}
				Thread.sleep(20);
			}
			fail("no callback");
			return null;
		}
	}
}
