/*
 * Sends messages to remote peers through a MessageDispatcher, matches their replies to pending
 * callbacks by message id, and runs registered IMessageService instances for incoming requests and
 * notifications. Outgoing calls build a header map (des, src, msgType, type, optional seId and
 * id), register a CallbackRecord in msgCallbackMap, then hand the Message to the dispatcher.
 * Incoming traffic enters through handleMessage, which picks the request, notify, report, response
 * or exception path. Pending records are guarded by callbackLock, and syncSend blocks on a
 * Condition of that same lock until a handler calls signalAll. The session id is read from and
 * stored into SessionManager, keyed by appName or the default session.
 */
package fox.core.comm.socket;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageHandler implements ProtocolConstants {

	private static Logger logger = LoggerFactory.getLogger(MessageHandler.class);
	/**
	 * Separator placed between the error text and the stack frames in error responses built by
	 * responseException.
	 */
	public static final String SPLIT = "><";

	/**
	 * Upper bound on the number of stack frames appended to an error response.
	 */
	private final static int EXCEPTION_STACK_LEVEL = 15;
	
	private String appName;
	private String name;
	
	/**
	 * Keyed by the service segment of the "des" header. It is a concurrent map because
	 * registration can happen while incoming messages are being looked up.
	 */
	private Map<String, IMessageService> messageServiceMap;

	private MessageDispatcher messageDispatcher;

	/**
	 * Source of message ids. The first generated id is "1", and ids are unique only within this
	 * handler.
	 */
	private AtomicLong messageIdSeed;

	/**
	 * Guards msgCallbackMap and owns every Condition that syncSend waits on. signalAll requires
	 * holding it, which is why each signal below locks it first.
	 */
	private Lock callbackLock;

	/**
	 * A plain HashMap, so every access must hold callbackLock. An entry leaves on a final response
	 * or error, on send failure, on syncSend timeout, or when handleException(String, Throwable)
	 * clears the map. Reports leave the entry in place.
	 */
	private Map<String, CallbackRecord> msgCallbackMap;

	MessageHandler(String appName,String name, MessageDispatcher messageDispatcher) {
		messageServiceMap = new ConcurrentHashMap<String, IMessageService>();
		messageIdSeed = new AtomicLong(0);
		callbackLock = new ReentrantLock();
		msgCallbackMap = new HashMap<String, CallbackRecord>();
		this.appName = appName;
		this.name = name;
		this.messageDispatcher = messageDispatcher;
	}
	
	public String getAppName(){
		return this.appName;
	}
	
	public String getName(){
		return this.name;
	}

	public MessageDispatcher getMessageDispatcher() {
		return this.messageDispatcher;
	}

	private String generateMessageId() {
		long id = messageIdSeed.incrementAndGet();
		return String.valueOf(id);
	}

	/**
	 * Only Notify is fire-and-forget, so every other type, Redirect included, is treated as
	 * expecting a reply.
	 */
	private boolean isNeedResponse(String requestType) {
		return !MessageType.Notify.value().equals(requestType);
	}
	
	/**
	 * Looks the session up without creating it (false), so this returns null until some reply has
	 * carried a seId.
	 */
	public String getSessionId(){
		SessionManager sessionManager = SessionManager.getInstance();
		Session session;
		if (appName == null) {
			session = sessionManager.getDefault(false);
		} else {
			session = sessionManager.get(appName, false);
		}
		if(session == null){
			return null;
		}
		return session.getId();
	}
	
	/**
	 * A missing seId is ignored so replies without one keep the current id. The session is created
	 * on demand (true), so the first reply carrying a seId establishes it.
	 */
	private void setSessionId(String sessionId){
		if (sessionId == null) {
			return;
		}
		SessionManager sessionManager = SessionManager.getInstance();
		Session session;
		if (appName == null) {
			session = sessionManager.getDefault(true);
		} else {
			session = sessionManager.get(appName, true);
		}
		session.setId(sessionId);
	}

	/**
	 * The destination header has the form "destination/module/service", with "~" standing in for a
	 * null destination, for example "~/orders/create". A callback record is kept only when a
	 * callback is given and the type expects a reply. Its condition is null, so no thread waits on
	 * it.
	 */
	public void asyncSend(MessageType requestType, String destination, String destinationModule,
			String destinationService, Object content, ContentType contentType, IMessageCallback callback)
			throws Exception {
		if (destination == null) {
			destination = "~";
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("des", destination + '/' + destinationModule + '/' + destinationService);

		headers.put("src", this.getLocalLogicalAddress() + '/' + this.getName());
		headers.put("msgType", requestType.value());
		headers.put("type", contentType.value());
		String seId = this.getSessionId();
		if(seId != null){
			headers.put("seId", seId);
		}

		String messageId = null;
		// The record is registered before sending so that a reply arriving immediately on another
		// thread still finds it.
		if (callback != null && isNeedResponse(requestType.value())) {
			messageId = generateMessageId();
			headers.put("id", messageId);
			CallbackRecord record = new CallbackRecord(callback, null);
			this.callbackLock.lock();
			try {
				this.msgCallbackMap.put(messageId, record);
			} finally {
				this.callbackLock.unlock();
			}
		}

		Message message = new Message(headers, content);

		try {
			messageDispatcher.sendMessage(message);
		} catch (Exception e) {
			// If sending fails, the pending record is dropped so it does not stay in the map
			// forever, and the error is rethrown to the caller.
			if (messageId != null) {
				this.callbackLock.lock();
				try {
					this.msgCallbackMap.remove(messageId);
				} finally {
					this.callbackLock.unlock();
				}
			}
			throw e;
		}
	}

	public void asyncSend(MessageType requestType, String destination, String destinationModule,
			String destinationService, Object content, ContentType contentType) throws Exception {
		asyncSend(requestType, destination, destinationModule, destinationService, content, contentType, null);
	}

	/**
	 * Shorthand overload that always targets "~" and registers no callback.
	 */
	public void asyncSend(MessageType requestType, String destinationModule, String destinationService, Object content,
			ContentType contentType) throws Exception {
		asyncSend(requestType, "~", destinationModule, destinationService, content, contentType, null);
	}

	/**
	 * Waits in two phases. The first lasts until a report marks the request as connected or a
	 * result arrives, bounded by connectedTimeout. The second waits for the result, bounded by a
	 * fresh timeout, so the total wait can approach connectedTimeout plus timeout. A value of -1
	 * waits without limit. Notify is sent asynchronously and returns an empty byte array.
	 */
	public Object syncSend(MessageType requestType, String destination, String destinationModule,
			String destinationService, Object content, ContentType contentType, long connectedTimeout, long timeout)
			throws Exception {
		if(destination == null){
			destination = "~";
		}
		if (!isNeedResponse(requestType.value())) {
			asyncSend(requestType, destination, destinationModule, destinationService, content, contentType);
			return new byte[0];
		}

		// The connect budget is capped at the overall timeout, for example 5000 and 3000 become
		// 3000 and 3000.
		if (timeout != -1 && connectedTimeout != -1 && connectedTimeout > timeout) {
			connectedTimeout = timeout;
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("des", destination + '/' + destinationModule + '/' + destinationService);

		headers.put("src", getLocalLogicalAddress() + '/' + getName());
		headers.put("msgType", requestType.value());
		headers.put("type", contentType.value());
		String messageId = generateMessageId();
		headers.put("id", messageId);
		String seId = this.getSessionId();
		if(seId != null){
			headers.put("seId", seId);
		}

		Message message = new Message(headers, content);
		Condition con = callbackLock.newCondition();
		// Single-element arrays let the anonymous callback pass results back to this thread. The
		// handler locks callbackLock after the callback writes, so the waiter sees the value once
		// it reacquires the lock.
		final Object[] res = new Object[1];
		final Boolean[] connectedMark = new Boolean[]{false};
		IMessageCallback callback = new IMessageCallback() {

			@Override
			public void onMessage(String source, String statusCode, Object content) {
				res[0] = content;
			}

			@Override
			public void onException(String source, String statusCode, Object content) {
				// An error reply is stored as an Exception and rethrown at the end of syncSend
				// instead of being returned.
				res[0] = new Exception("statusCode[" + statusCode + "],errorInformation[" + content + "]");
			}

			@Override
			public void onReport(String source,String statusCode,Object content) {
				// A report only flips the connected flag. The record stays registered for the
				// final reply.
				connectedMark[0] = true;
			}
		};
		
		CallbackRecord record = new CallbackRecord(callback, con);

		this.callbackLock.lock();
		try {
			this.msgCallbackMap.put(messageId, record);
		} finally {
			this.callbackLock.unlock();
		}

		try {
			messageDispatcher.sendMessage(message);
		} catch (Exception e) {
			// The record is found by callback identity, since this anonymous callback belongs to
			// this call only.
			this.removeMessageCallback(callback);
			throw e;
		}
		
		this.callbackLock.lock();
		try {
			// awaitNanos returns the remaining budget, so the loop keeps waiting across spurious
			// wakeups until the time is used up. For example, 2500 ms becomes 2,500,000,000 ns.
			if(connectedMark[0] == false) {
				long nanos = TimeUnit.MILLISECONDS.toNanos(connectedTimeout);
				while (connectedMark[0] == false && res[0] == null && (connectedTimeout == -1 || nanos > 0)) {
					if (connectedTimeout == -1) {
						con.await();
					} else {
						nanos = con.awaitNanos(nanos);// time-out
					}
				}
				if(connectedMark[0] == false && res[0] == null){
					throw new TimeoutException("message[destinationtModule=" + destinationModule
							+ ",destinationtService=" + destinationService + ",messageId=" + messageId
							+ "] have not connected in " + timeout + "ms");
				}
			}
			
			// The response phase starts a new budget of the full timeout, independent of how long
			// the connect phase took.
			if(res[0] == null) {
				long nanos = TimeUnit.MILLISECONDS.toNanos(timeout);
				while (res[0] == null && (timeout == -1 || nanos > 0)) {
					if (timeout == -1) {
						con.await();
					} else {
						nanos = con.awaitNanos(nanos);// time-out
					}
				}
				if(res[0] == null) {
					throw new TimeoutException("message[destinationtModule=" + destinationModule
							+ ",destinationtService=" + destinationService + ",messageId=" + messageId
							+ "] have not response in " + timeout + "ms");
				}
			}
		} catch (Exception e) {
			// On timeout or interruption the record is removed while the lock is still held, so a
			// late reply finds nothing and is dropped by handleResponse.
			this.msgCallbackMap.remove(messageId);
			throw e;
		} finally {
			this.callbackLock.unlock();
		}

		if (res[0] instanceof Exception) {
			throw (Exception) res[0];
		}
		return res[0];
	}

	/**
	 * Half the timeout goes to the connect phase. For example, 5000 gives 2500 ms to connect, then
	 * up to 5000 ms for the reply. For a timeout of 1, the half is 0, so the full 1 is used
	 * instead.
	 */
	public Object syncSend(MessageType requestType, String destination, String destinationModule,
			String destinationService, Object content, ContentType contentType, long timeout) throws Exception {
		long connectedTimeout = -1;
		if (timeout != -1) {
			connectedTimeout = timeout / 2;
			if (connectedTimeout == 0) {
				connectedTimeout = timeout;
			}
		}
		return syncSend(requestType, destination, destinationModule, destinationService, content, contentType,
				connectedTimeout, timeout);
	}

	public Object syncSend(MessageType requestType, String destination, String destinationModule,
			String destinationService, Object content, ContentType contentType) throws Exception {
		// A timeout of -1 makes both phases wait indefinitely.
		return syncSend(requestType, destination, destinationModule, destinationService, content, contentType, -1);
	}

	public Object syncSend(MessageType requestType, String destinationModule, String destinationService, Object content,
			ContentType contentType) throws Exception {
		return syncSend(requestType, "~", destinationModule, destinationService, content, contentType, -1);
	}

	/**
	 * Redirect is handled exactly like Notify. For responses, the first digit of statusCode
	 * decides the path: '2' means a result, '1' a progress report, and anything else an error, for
	 * example "404" goes to handleException.
	 */
	void handleMessage(String source, Message message) {

		String messageType = message.getHeader("msgType");
		if (MessageType.Request.value().equals(messageType)) {
			handleRequest(source, message);
		} else if(MessageType.Redirect.value().equals(messageType)){
			handleNotify(source,message);
		} else if (MessageType.Notify.value().equals(messageType)) {
			handleNotify(source, message);
		} else if (MessageType.Response.value().equals(messageType)) {
			String statusCode = message.getHeader("statusCode");
			if (statusCode.charAt(0) == '2') {
				handleResponse(source, statusCode, message);
			} else if(statusCode.charAt(0) == '1'){
				handleReport(source, statusCode, message);
			} else {
				handleException(source, statusCode, message);
			}
		} else {
			logger.error("unsupport message type[" + messageType + "] from " + source);
		}
	}

	/**
	 * Fails every pending call at once with status "400". The map is copied and cleared under the
	 * lock, and the callbacks then run outside it. Each record with a condition is signalled so
	 * its syncSend caller wakes and throws the stored exception.
	 */
	void handleException(String source, Throwable exception) {

		List<MessageHandler.CallbackRecord> recList = new ArrayList<MessageHandler.CallbackRecord>();
		this.callbackLock.lock();
		try {
			recList.addAll(this.msgCallbackMap.values());
			this.msgCallbackMap.clear();
		} finally {
			this.callbackLock.unlock();
		}

		String statusCode = "400";
		String errMsg = exception.getMessage();
		if (errMsg == null) {
			errMsg = exception.toString();
		}
		for (int i = 0, size = recList.size(); i < size; i++) {
			MessageHandler.CallbackRecord rec = recList.get(i);
			try {
				rec.callback.onException(source, statusCode, errMsg);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			} finally {
				if (rec.condition != null) {
					this.callbackLock.lock();
					try {
						rec.condition.signalAll();
					} finally {
						this.callbackLock.unlock();
					}
				}
			}
		}
	}

	/**
	 * The service name is the segment after the second '/'. For "~/m/s", index=1, sIndex=3 and
	 * eIndex=-1 becomes the length, giving "s". For "~/m/s/x", the result is also "s". A service
	 * failure is answered with 500 and an unknown service with 400.
	 */
	private void handleRequest(String source, Message message) {
		String destination = message.getHeader("des");
		int index = destination.indexOf('/');
		int sIndex = destination.indexOf('/', index + 1) + 1;
		int eIndex = destination.indexOf('/', sIndex);
		if (eIndex == -1) {
			eIndex = destination.length();
		}
		String serviceName = destination.substring(sIndex, eIndex);
		IMessageService messageService = this.messageServiceMap.get(serviceName);
		if (messageService != null) {
			ResponseMessage responseMsg;
			String messageId = message.getHeader("id");
			try {
				RequestMessage requestMsg = new RequestMessage(message);
				requestMsg.setSource(source);
				ReportMonitor monitor = new ReportMonitor(source,destination,messageId,this.messageDispatcher);
				// The "connected" report is sent before the service runs, which sets connectedMark
				// for a syncSend caller and moves it into its response phase.
				monitor.report("connected", ContentType.String_UTF8);
				responseMsg = messageService.run(source, requestMsg, monitor);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				this.responseException(source, messageId, "500", e);
				return;
			}
			// A service that returns null still produces a 200 reply, with an empty binary body,
			// so the caller is not left waiting.
			if(responseMsg == null) {
				responseMsg = new ResponseMessage(new byte[]{},ContentType.Binary_Array);
			}
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("msgType", MessageType.Response.value());
			headers.put("des", source);
			headers.put("id", messageId);
			headers.put("type", responseMsg.getContentType().value());
			headers.put("statusCode", "200");
			Message res = new Message(headers, responseMsg.getContent());
			try {
				this.messageDispatcher.sendMessage(res);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} else {
			Exception e = new Exception("the message service[" + serviceName + "],not exist");
			String messageId = message.getHeader("id");
			this.responseException(source, messageId, "400", e);
		}
	}

	/**
	 * Uses the same service-name parsing as handleRequest, but sends no connected report and no
	 * reply on success. Failures are still answered through responseException with the message's
	 * id header, which asyncSend never sets for Notify.
	 */
	private void handleNotify(String source, Message message) {
		String destination = message.getHeader("des");
		int index = destination.indexOf('/');
		int sIndex = destination.indexOf('/', index + 1) + 1;
		int eIndex = destination.indexOf('/', sIndex);
		if (eIndex == -1) {
			eIndex = destination.length();
		}
		String serviceName = destination.substring(sIndex, eIndex);
		IMessageService messageService = this.messageServiceMap.get(serviceName);
		if (messageService != null) {
			String messageId = message.getHeader("id");
			try {
				RequestMessage requestMsg = new RequestMessage(message);
				ReportMonitor monitor = new ReportMonitor(source,destination,messageId,this.messageDispatcher);
				messageService.run(source, requestMsg, monitor);
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
				this.responseException(source, messageId, "500", e);
				return;
			}
		} else {
			Exception e = new Exception("the message service[" + serviceName + "],not exist");
			String messageId = message.getHeader("id");
			this.responseException(source, messageId, "400", e);
		}
	}
	
	/**
	 * The record is read with get, not remove, because the final response still has to find it.
	 * The signal lets a syncSend waiter leave its connect phase.
	 */
	private void handleReport(String source, String statusCode, Message message) {
		String messageId = message.getHeader("id");
		if (messageId == null) {
			return;
		}
		this.setSessionId(message.getHeader("seId"));

		CallbackRecord rec = null;
		this.callbackLock.lock();
		try {
			rec = this.msgCallbackMap.get(messageId);
		} finally {
			this.callbackLock.unlock();
		}
		if (rec == null) {
			return;
		}

		try {
			rec.callback.onReport(source, statusCode, message.getContent());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rec.condition != null) {
				this.callbackLock.lock();
				try {
					rec.condition.signalAll();
				} finally {
					this.callbackLock.unlock();
				}
			}
		}
	}
	
	/**
	 * The record is removed before the callback runs, so a duplicate response with the same id is
	 * ignored.
	 */
	private void handleResponse(String source, String statusCode, Message message) {
		String messageId = message.getHeader("id");
		if (messageId == null) {
			return;
		}
		this.setSessionId(message.getHeader("seId"));

		CallbackRecord rec = null;
		this.callbackLock.lock();
		try {
			rec = this.msgCallbackMap.remove(messageId);
		} finally {
			this.callbackLock.unlock();
		}
		if (rec == null) {
			return;
		}

		try {
			rec.callback.onMessage(source, statusCode, message.getContent());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rec.condition != null) {
				this.callbackLock.lock();
				try {
					rec.condition.signalAll();
				} finally {
					this.callbackLock.unlock();
				}
			}
		}
	}

	/**
	 * Handles non-1xx, non-2xx statuses the same way as handleResponse, but passes the body to
	 * onException.
	 */
	private void handleException(String source, String statusCode, Message message) {
		String messageId = message.getHeader("id");
		if (messageId == null) {
			return;
		}
		this.setSessionId(message.getHeader("seId"));
		CallbackRecord rec = null;
		this.callbackLock.lock();
		try {
			rec = this.msgCallbackMap.remove(messageId);
		} finally {
			this.callbackLock.unlock();
		}
		if (rec == null) {
			return;
		}

		try {
			rec.callback.onException(source, statusCode, message.getContent());
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			if (rec.condition != null) {
				this.callbackLock.lock();
				try {
					rec.condition.signalAll();
				} finally {
					this.callbackLock.unlock();
				}
			}
		}
	}

	/**
	 * The error body is the message (or toString when the message is null), then SPLIT, then the
	 * stack frames. A failure to send this reply is only logged.
	 */
	private void responseException(String destination, String messageId, String statusCode, Throwable e) {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("msgType", MessageType.Response.value());
			headers.put("des", destination);
			headers.put("src", getLocalLogicalAddress() + '/' + getName());
			headers.put("statusCode", statusCode);
			headers.put("id", messageId);
			headers.put("type", ContentType.String_UTF8.value());
			String errorMsg = e.getMessage();
			if (errorMsg == null) {
				errorMsg = e.toString();
			}
			errorMsg = errorMsg + this.getStackTrace(e);
			this.messageDispatcher.sendMessage(new Message(headers, errorMsg));
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Each of up to EXCEPTION_STACK_LEVEL frames is followed by "\n\t". For example, a 40-frame
	 * trace yields SPLIT plus the first 15 frames.
	 */
	private String getStackTrace(Throwable e) {
		if (e == null || e.getStackTrace() == null) {
			return "";
		}
		StackTraceElement[] stes = e.getStackTrace();
		StringBuilder sb = new StringBuilder();
		sb.append(SPLIT);
		for (int i = 0, size = Math.min(EXCEPTION_STACK_LEVEL,stes.length); i < size; i++) {
			sb.append(stes[i].toString()).append("\n\t");
		}
		return sb.toString();

	}

	/**
	 * A later registration under the same name replaces the earlier one.
	 */
	public void addMessageService(String serviceName, IMessageService messageService) {
		if (this.messageServiceMap.containsKey(serviceName)) {
			this.messageServiceMap.remove(serviceName);
		}
		this.messageServiceMap.put(serviceName,messageService);
	}

	public IMessageService removeMessageService(String serviceName) {
		return this.messageServiceMap.remove(serviceName);
	}

	public IMessageService getMessageService(String serviceName) {
		return this.messageServiceMap.get(serviceName);
	}

	/**
	 * Compares callbacks by reference and removes only the first match. Its condition is signalled
	 * while the lock is held. Returns false when no pending record uses the callback.
	 */
	public boolean removeMessageCallback(IMessageCallback callback) {
		String id = null;
		this.callbackLock.lock();
		try {
			for (Map.Entry<String, CallbackRecord> en : this.msgCallbackMap.entrySet()) {
				if (en.getValue().callback == callback) {
					id = en.getKey();
					break;
				}
			}
			if (id != null) {
				CallbackRecord rec = this.msgCallbackMap.remove(id);
				if (rec != null && rec.condition != null) {
					rec.condition.signalAll();
				}

				return true;
			}
			return false;

		} finally {
			this.callbackLock.unlock();
		}
	}

	public String getRemoteAddress() throws Exception {
		return this.messageDispatcher.getCurrentRemoteAddress();
	}
	
	public String getLocalAddress() {
		return this.messageDispatcher.getLocalAddress();
	}
	
	public String getLocalLogicalAddress() throws Exception {
		return this.messageDispatcher.getLocalLogicalAddress();
	}
	
	public String getRemoteLogicalAddress() throws Exception {
		return this.messageDispatcher.getRemoteLogicalAddress();
	}

	/**
	 * Pairs a callback with the Condition that syncSend waits on. The condition is null for
	 * records created by asyncSend.
	 */
	private class CallbackRecord {

		public IMessageCallback callback;

		public Condition condition;

		public CallbackRecord(IMessageCallback callback, Condition condition) {
			this.callback = callback;
			this.condition = condition;
		}
	}
}
