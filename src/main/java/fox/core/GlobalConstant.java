/*
 * Shared defaults: the UTF-8 encoding name and a timeout value of 60000.
 */
package fox.core;

public interface GlobalConstant {
	public final static String ENCODING = "UTF-8";
	public final static int TIMEOUT = 60 * 1000;
}
