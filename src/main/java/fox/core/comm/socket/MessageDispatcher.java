/*
 * Links one socket channel with per-module MessageHandlers. Outgoing Message objects are encoded
 * by MessageParser and sent. Incoming bytes are decoded and routed to a handler chosen by the
 * module segment of the "des" header. Handlers are created on demand by name and all share this
 * dispatcher. Sending and most address queries first connect lazily to the last address that
 * connected successfully. A routing failure is answered with a 400 UTF-8 text response to the
 * sender, and channel exceptions are passed to every registered handler.
 */
package fox.core.comm.socket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDispatcher implements IMessageListener,ProtocolConstants{

	private static Logger logger =LoggerFactory.getLogger(MessageDispatcher.class);
	static final int IN = 0;
	static final int OUT =1;
	/**
	 * Serializes registry changes with connect and disconnect, so two threads cannot switch or
	 * reopen the connection at the same time.
	 */
	private Lock lock = new ReentrantLock();
	private Map<String,MessageHandler> messageHandlerRegister = new ConcurrentHashMap<String,MessageHandler>();
	private IMessageChannel messageChannel;
	private MessageParser messageParser;
	private int timeout = 60000;
	/**
	 * Set only after a successful connect, and null before that, so connect() passes null to the
	 * channel until the first explicit address works.
	 */
	private String address;
	private String appName;
	
	public MessageDispatcher(String appName){
		this.appName = appName;
		messageParser = new MessageParser();
		messageChannel = new SocketMsgChannel();
		// The dispatcher registers itself, so every received byte message comes back through
		// handleMessage.
		messageChannel.setMessageListener(this);
		messageChannel.addConnectionStateListener(new ConnectionStateListener());
		
	}
	
	public void destroy(){
		messageChannel.disconnect();
	}
	
	/**
	 * Get-or-create runs under the lock, so concurrent callers asking for the same name share one
	 * handler instance.
	 */
	public MessageHandler getMessageHandler(String name){
		lock.lock();
		try{
			MessageHandler messageHandler = messageHandlerRegister.get(name);
			if(messageHandler==null){
				messageHandler = new MessageHandler(appName, name, this);
				messageHandlerRegister.put(name, messageHandler);
			}
			return messageHandler;
		}finally{lock.unlock();}	
	}
	
	public MessageHandler removeMessageHandler(String name){
		lock.lock();
		try{
			return messageHandlerRegister.remove(name);
		}finally{lock.unlock();}	
	}
	
	public void sendMessage(Message message) throws Exception{
		boolean connected = connect();
		if(!connected){
			throw new Exception("can not construct connection");
		}
		messageChannel.send(messageParser.encodeMessage(message));
	}
	
	@Override
	public void handleMessage(String remoteAddress, byte[] content) {
		Message message = null;
		try{
			MessageHandler messageHandler = null;
			message = messageParser.decodeMessage(content);
			String target = message.getHeader("des");
			String module = null;
			// 目标地址中第一个'/'之后的一段为模块名
			int sIndex = target.indexOf('/')+1;
			if(sIndex>0){
				// Example: target "app/order/create" gives sIndex 4, eIndex 9 and module "order".
				// With "app/order" the module runs to the end of the string. A target without '/'
				// leaves module null, and a null target throws, which is answered as an error.
				int eIndex = target.indexOf('/', sIndex);
				if(eIndex==-1)
					eIndex = target.length();
				module = target.substring(sIndex,eIndex);
				messageHandler = messageHandlerRegister.get(module);
			}
			if(messageHandler == null){
				/**
				 * 远端响应，直接返回远端错误
				 */
				String statusCode = message.getHeader("statusCode");
				// An unroutable 4xx reply is only logged, so an error response from the remote
				// never triggers another error response.
				if(statusCode!=null && statusCode.startsWith("4")){
					logger.error("远端返回错误:"+String.valueOf(message.getContent()));
					return;
				}else{
					throw new Exception("the module["+module+"],not exist");
				}
			}
			String source = message.getHeader("src");
			//异常交给下游处理，MessageDispatcher不处理
			messageHandler.handleMessage(source, message);
			
			
		}catch(Exception e){
			logger.error(e.getMessage(),e);
			try{
				String errorMsg = e.getMessage();
				Map<String,String> headers = new HashMap<String,String>();
				headers.put("msgType", MessageType.Response.value());
				headers.put("des", remoteAddress);
				headers.put("src", getLocalLogicalAddress());
				headers.put("statusCode", "400");
				// The id is copied only if decoding succeeded, so a reply to undecodable bytes has
				// no id.
				if(message!=null){
					headers.put("id", message.getHeader("id"));
				}
				headers.put("type", ContentType.String_UTF8.value());
				// Sending may itself need to connect; if that or the send fails, the inner catch
				// only logs it.
				sendMessage(new Message(headers,errorMsg));
			}catch(Exception ex){
				logger.error(ex.getMessage(),ex.getCause());
				
			}
		}
	
	}
	
	/**
	 * Handlers are called on a copy made under the lock, so the lock is not held during callbacks.
	 * A failing handler is logged and the rest still run.
	 */
	public void handleException(String source,Throwable exception) {
		Map<String,MessageHandler> map = new HashMap<String,MessageHandler>();
		lock.lock();
		try{
			map.putAll(messageHandlerRegister);
		}finally{lock.unlock();}	
		Iterator<String> itor = map.keySet().iterator();
		while(itor.hasNext()){
			String name = itor.next();
			MessageHandler messageHandler =  map.get(name);
			try{
				messageHandler.handleException(source, exception);
			}catch(Exception e){
				logger.error(e.getMessage(),e);
			}
		}
	}
	
	
	public boolean connect() throws Exception{
		return connect(address);
	}
	
	/**
	 * Returns true at once if the channel is already connected to the same address. A live
	 * connection to a different address is dropped first. If the new connect fails, the old
	 * address is kept.
	 */
	public boolean connect(String address) throws Exception{
		lock.lock();
		try{
			if(this.address!=null){
				boolean connected = messageChannel.isConnected();
				if(connected && this.address.equals(address))
					return true;
				else if(connected && !this.address.equals(address)){
					messageChannel.disconnect();
				}
			}
			boolean connected = messageChannel.connect(address,timeout);
			if(connected){
				this.address = address;
			}
			return connected;
		}finally{lock.unlock();}	
	}
	
	/**
	 * Does not clear the stored address, so the next send or address query reconnects to it.
	 */
	public boolean disconnect(){
		lock.lock();
		try{
			return messageChannel.disconnect();
		}finally{lock.unlock();}	
	}
	
	public String getCurrentRemoteAddress() throws Exception{
		boolean connected = connect();
		if(!connected){
			throw new Exception("can not construct connection");
		}
		return messageChannel.getRemoteAddress();
	}
	
	public String getLocalAddress(){
		return messageChannel.getLocalAddress();
	}
	
	public String getLocalLogicalAddress() throws Exception{
		boolean connected = connect();
		if(!connected){
			throw new Exception("can not construct connection");
		}
		return messageChannel.getLocalLogicalAddress();
	}
	
	public String getRemoteLogicalAddress() throws Exception{
		boolean connected = connect();
		if(!connected){
			throw new Exception("can not construct connection");
		}
		return messageChannel.getRemoteLogicalAddress();
	}
	
	public IMessageChannel getMessageChannel() {
		return messageChannel;
	}

	private class ConnectionStateListener implements IConnectionStateListener{

		@Override
		public void onMessage(ConnectionState state, String address,Object data) {
			// Only EXCEPTION is acted on. Data that is not an Exception is wrapped through
			// String.valueOf, so handlers always receive an Exception.
			if(ConnectionState.EXCEPTION == state){
				Exception ex = null;
				if(data instanceof Exception){
					ex = (Exception)data;
				}else{
					ex = new Exception(String.valueOf(data));
				}
				handleException(address, ex);
			}
		}
		
	}
	
}
