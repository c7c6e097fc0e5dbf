/*
 * Ignores the action and param and passes the callback to UniqueID.get, which delivers the id.
 */
package fox.core.plugins.system;

import fox.core.Cite;
import fox.core.ICallback;
import fox.core.plugins.natives.INative;
import fox.core.util.UniqueID;

public class UniqueIDNative implements INative {

	@Override
	public void call(final String action, final String param, final ICallback callbackContext,Cite cite) {
		UniqueID.get(callbackContext);
	}

}
