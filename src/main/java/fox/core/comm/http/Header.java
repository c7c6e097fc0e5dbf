/*
 * Names of the custom HTTP headers exchanged with the server: trace, token, passport, encryption,
 * session and scale.
 */
package fox.core.comm.http;

public class Header {
	public final static String TRACE = "Fox-Trace";
	public final static String TOKEN = "Fox-Token";
	public final static String PASSPORT = "Fox-Passport";
	public final static String PASSPORT_RESET = "Fox-Passport-Reset";
	public final static String ENCRYPT = "Fox-Encrypt";
	public final static String SESSION = "Fox-Session";
	public final static String SCALE = "Fox-Scale";
}
