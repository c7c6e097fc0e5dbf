/*
 * Gives named, shared clients that make blocking request calls through a MessageDispatcher. get
 * returns one instance per name from a static registry. request encodes the call into a
 * length-prefixed binary body and sends it asynchronously, then waits on a condition until the
 * callback stores a result or an exception. Each report received during a wait period extends the
 * wait by one more timeout. The overload with a callback runs the same call on a new thread.
 */
package fox.core.comm.socket;

import fox.core.ICallback;
import fox.core.util.ByteUtil;
import fox.core.util.JsonHelper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRequester {
	private static Logger logger = LoggerFactory
			.getLogger(ServiceRequester.class);

	/**
	 * The name used when get receives null. It includes the class-load time in milliseconds.
	 */
	private static String defaultKey = String.format("fox_default_%d",
			System.currentTimeMillis());
	/**
	 * Maps each name to its single instance, and access is guarded by synchronized(register).
	 */
	private static Map<String, ServiceRequester> register = new HashMap<String, ServiceRequester>();

	/**
	 * Maps each invoke id to the number of reports received since the last wait period. It is read
	 * and written only while holding lock.
	 */
	private Map<String, Integer> serviceRunStateRecords = new HashMap<String, Integer>();

	/**
	 * Milliseconds for one wait period, not for the whole call.
	 */
	private long timeout = 30000;
	private String name;
	private String address;

	private Lock lock = new ReentrantLock();

	private MessageDispatcher dispatcher;

	private MessageHandler messageHandler;

	private AtomicLong seed = new AtomicLong(0);

	public static ServiceRequester get(String name) {
		if (name == null) {
			name = defaultKey;
		}
		synchronized (register) {
			ServiceRequester serviceRequester = register.get(name);
			if (serviceRequester == null) {
				serviceRequester = new ServiceRequester(name);
				register.put(name, serviceRequester);
			}
			return serviceRequester;
		}
	}

	private ServiceRequester(String name) {
		this.name = name;

		this.dispatcher = new MessageDispatcher(this.name);
		this.messageHandler = dispatcher.getMessageHandler(this.name);
	}

	private String generateId() {
		// Produces ids "fx_0", "fx_1", and so on, unique only within this instance.
		long id = seed.getAndAdd(1);
		return String.format("fx_%d", id);
	}

	public boolean connect(String address) throws Exception {
		this.address = address;
		return dispatcher.connect(address);
	}

	public MessageDispatcher getMessageDispatcher() {
		return dispatcher;
	}

	public MessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public JSONObject request(final String path, JSONObject data)
			throws Exception {
		final String invokeId = generateId();

		final Condition con = lock.newCondition();

		// A single slot the anonymous callback can write to. It holds the response bytes on
		// success or an Exception on failure.
		final Object[] res = new Object[1];
		IMessageCallback callback = new IMessageCallback() {
			public void onMessage(String source, String statusCode, Object content) {
				res[0] = content;
				lock.lock();
				try {
					con.signalAll();
				} finally {
					lock.unlock();
				}
			}

			public void onException(String source, String statusCode, Object content) {
				String errorMsg = String
						.format("invoke service fail, path[%s], statusCode[%s], error[%s], invoke id[%s]",
								path, statusCode, content, invokeId);
				logger.error(errorMsg);
				if (content != null) {
					errorMsg = content.toString();
				}
				// A 500 status with "><" splits the text into a message and a cause. For example,
				// "Bad input><at X" gives the message "Bad input" with a cause of "at X".
				if ("500".equals(statusCode) && errorMsg.contains("><")) {
					int index = errorMsg.indexOf("><");
					String message = errorMsg.substring(0,index);
					String stackTrace = errorMsg.substring(index + "><".length());
					res[0] = new Exception(message,new Exception(stackTrace));
				} else {
					res[0] = new Exception(errorMsg);
				}
				lock.lock();
				try {
					con.signalAll();
				} finally {
					lock.unlock();
				}
			}

			public void onReport(String source, String statusCode, Object content) {
				// The report content is taken as an invoke id string and counted by handleReport.
				handleReport((String) content);
			}
		};

		lock.lock();
		try {
			// Registered at 0 before sending, so reports that arrive early are still counted.
			serviceRunStateRecords.put(invokeId, 0);
		} finally {
			lock.unlock();
		}

		byte[] content = encode(invokeId, path, data);
		String target = MessageParser.CURRENT_ADDRESS;
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("发起请求address=%s, invokedId=%s, path=%s",
					target, invokeId, path));
		}
		messageHandler.asyncSend(MessageType.Request, target, "TradeServer",
				"ServiceRequestAcceptor", content, ContentType.Binary_Array,
				callback);

		lock.lock();
		try {
			// Each await lasts up to timeout. If a result arrived, the loop ends. If the counter
			// is still 0, no report came in that period and the call times out. Otherwise the
			// counter is reset and the loop waits again. With a 30000 ms timeout and a report at
			// 20 s, the wake at 30 s sees 1 and waits up to 30 s more.
			while (res[0] == null) {
				con.await(timeout, TimeUnit.MILLISECONDS);

				// 判断是否已收到结果
				if (res[0] != null) {
					break;
				}

				// 等待期间没有收到汇报则视为超时
				int state = serviceRunStateRecords.get(invokeId);
				if (state == 0) {
					break;
				}

				serviceRunStateRecords.put(invokeId, 0);
			}

			// Removing the record makes handleReport ignore late reports for this id.
			serviceRunStateRecords.remove(invokeId);
		} finally {
			lock.unlock();
		}

		if (res[0] == null) {
			messageHandler.removeMessageCallback(callback);
			String errorMsg = String
					.format("请求超时, address=%s, invokedId=%s, path=%s",
							address, invokeId, path);
			logger.error(errorMsg);
			throw new TimeoutException(errorMsg);
		}
		if (res[0] instanceof Exception) {
			String errorMsg = String
					.format("请求异常, address=%s, invokedId=%s, path=%s",
							address, invokeId, path);
			logger.error(errorMsg);
			throw (Exception) res[0];
		}

		if (logger.isDebugEnabled()) {
			logger.debug(String.format("请求成功返回, address=%s, invokedId=%s, path=%s",
					address, invokeId, path));
		}
		// A successful result is the response body, decoded from bytes into JSON.
		return decode((byte[]) res[0]);
	}

	/**
	 * Starts a new thread for each call. Errors reach the callback as the exception's message
	 * string.
	 */
	public void request(final String path, final JSONObject data,
			final ICallback callback) {
		Thread thread = new Thread() {
			public void run() {
				try {
					JSONObject res = request(path, data);
					callback.callback(ICallback.SUCCESS, res);
				} catch (Exception e) {
					callback.callback(ICallback.ERROR, e.getMessage());
				}
			}
		};
		thread.start();
	}

	private void handleReport(String id) {
		// Ids with no record, such as finished calls, are ignored.
		if (id == null) {
			return;
		}
		lock.lock();
		try {
			Integer state = serviceRunStateRecords.get(id);
			if (state != null) {
				serviceRunStateRecords.put(id, state + 1);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds the request body: a length and invokeId, a length and requester name, a length and
	 * path, a 0x00 mark byte, then a length and the JSON text. Each length is produced by
	 * int2byteArray.
	 */
	protected byte[] encode(String invokeId, String path, JSONObject json)
			throws Exception {
		byte[] content = ByteUtil.str2Bytes(json.toString());

		byte protocolMark = 0x00;

		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byte[] data = ByteUtil.str2Bytes(invokeId);
		byte[] lenData = ByteUtil.int2byteArray(data.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(data, 0, data.length);

		data = ByteUtil.str2Bytes(this.name);
		lenData = ByteUtil.int2byteArray(data.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(data, 0, data.length);

		data = ByteUtil.str2Bytes(path);
		lenData = ByteUtil.int2byteArray(data.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(data, 0, data.length);

		byteOut.write(new byte[] { protocolMark });

		lenData = ByteUtil.int2byteArray(content.length);
		byteOut.write(lenData, 0, lenData.length);
		byteOut.write(content, 0, content.length);
		
		return byteOut.toByteArray();
	}

	/**
	 * Reads the response body: one mark byte, then a 4-byte length, then that many bytes of JSON
	 * text, which are parsed into a JSONObject.
	 */
	protected JSONObject decode(byte[] buffer) throws Exception {
		int index = 0;

		byte protocolMark = buffer[index++];

		int len = ByteUtil.byteArray2Int(buffer, index);
		index += 4;
		String content = ByteUtil.bytes2Str(buffer, index, len);

		return JsonHelper.parser(content);
	}
}
