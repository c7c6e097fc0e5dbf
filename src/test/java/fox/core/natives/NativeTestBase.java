package fox.core.natives;

import fox.core.FoxTestBase;
import fox.core.plugins.natives.NativeProxy;
import fox.ninetales.engine.FXAppType;

import org.json.JSONObject;
import org.junit.Before;

/** Natives as an app's JS reaches them: NativeProxy.call(action, param), the answer as JS gets it. */
public abstract class NativeTestBase extends FoxTestBase {
	protected NativeProxy natives;

	@Before
	public void bindNatives() throws Exception {
		natives = proxy(NativeProxy.class, FXAppType.MAIN_APP);
	}

	/** Starts the call; the host may act before Calls.await(). */
	protected Calls start(String action, String param) {
		// The callback is bound before the call, so an answer given during the call is caught.
		Calls calls = call(natives, true);
		natives.call(action, param);
		return calls;
	}

	/**
	 * For calls that need nothing from the host before their answer.
	 */
	protected JSONObject nat(String action, String param) throws Exception {
		return start(action, param).await();
	}
}
