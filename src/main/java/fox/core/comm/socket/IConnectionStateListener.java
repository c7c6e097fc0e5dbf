package fox.core.comm.socket;

/**
 * Receives state changes registered through IMessageChannel.addConnectionStateListener.
 */
public interface IConnectionStateListener {
	
	/**
	 * 
	 * @param state	连接状态
	 * @param address	对方网络地址
	 * @param data 相关异常信息
	 */
	public void onMessage(ConnectionState state,String address,Object data);

}
