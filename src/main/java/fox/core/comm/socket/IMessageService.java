/*
 * Handles one request for a named module and returns its response message.
 */
package fox.core.comm.socket;

public interface IMessageService {
	
	public ResponseMessage run(String module,RequestMessage requestMessage,ReportMonitor reportMonitor) throws Exception;
	
}
