package fox.core.comm.socket;

/**
 * 通信状态
 * 
 *
 */
public enum ConnectionState {
	/**
	 * 连接成功
	 */
	CONNECTED,
	/**
	 * 连接断开
	 */
	DISCONNECTED,
	/**
	 * 发生未知异常
	 */
	EXCEPTION;
	
}
