/*
 * Contract for one connection that passes each received byte message to a single message listener
 * and tells state listeners about state changes, with an optional priority. It connects with a
 * timeout, sends raw bytes and reports physical and logical addresses for both ends.
 */
package fox.core.comm.socket;

public interface IMessageChannel {
	
	public void setMessageListener(IMessageListener messageListener);
	public IMessageListener getMessageListener();
	public void addConnectionStateListener(int priority,IConnectionStateListener connectionStateListener);
	public void addConnectionStateListener(IConnectionStateListener connectionStateListener);
	public void removeConnectionStateListener(IConnectionStateListener connectionStateListener);
	public boolean connect(String remoteAddress,int timeout) throws Exception;
	public boolean isConnected();
	public boolean disconnect();
	public String getLocalAddress();
	public String getRemoteAddress();
	public String getLocalLogicalAddress();
	public String getRemoteLogicalAddress();
	public void send(byte[] msg) throws Exception;
}
