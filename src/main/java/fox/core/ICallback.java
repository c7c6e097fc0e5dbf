/*
 * Single-method callback that takes a status code and a result, so a lambda can implement it.
 */
package fox.core;

import fox.ninetales.FXPluginResult;

@FunctionalInterface
public interface ICallback {
	final static int SUCCESS = FXPluginResult.Status.SUCCESS.value();
	final static int CANCEL = FXPluginResult.Status.CANCEL.value();
	final static int ERROR = FXPluginResult.Status.ERROR.value();
	/**
	 * Codes 3 and 4 are literals and are not taken from the plugin result status.
	 */
	final static int PROCESSING = 3;
	final static int TIMEOUT = 4;
	

	void callback(int code, Object result);
}
