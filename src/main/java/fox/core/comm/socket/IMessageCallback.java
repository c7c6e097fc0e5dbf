/*
 * Receives a source, status code and content for normal messages, exceptions and reports.
 */
package fox.core.comm.socket;

public interface IMessageCallback{
	public void onMessage(
			String source,
			String statusCode,
			Object content
			);
	
	public void onException(
			String source,
			String statusCode,
			Object content
			);
	
	public void onReport(
			String source,
			String statusCode,
			Object content
			);
	
}
