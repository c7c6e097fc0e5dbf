package fox.core.comm.socket;

public interface IMessageCallback{
	public void onMessage(
			String statusCode,
			String messageId,
			Object messageContent
			);
	
	public void onException(
			String statusCode,
			String messageId,
			Object messageContent
			);
	
	public void onReport(
			String statusCode,
			String messageId,
			Object messageContent
			);
	
}
