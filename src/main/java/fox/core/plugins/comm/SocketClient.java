/*
 * Declares SocketClient, a class with no fields, methods or constructors of its own.
 */
package fox.core.plugins.comm;

public class SocketClient {

}
