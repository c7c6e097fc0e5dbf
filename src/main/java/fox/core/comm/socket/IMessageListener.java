/*
 * Receives each incoming raw byte message together with the sender's address.
 */
package fox.core.comm.socket;

public interface IMessageListener {
	
	public void handleMessage(String remoteAddress,byte[] content);
	
}
