/*
 * Carries length-prefixed binary frames over a plain or SSL TCP socket. connect opens the socket
 * and reads one metadata frame that sets the logical addresses. It then starts two threads: a
 * reader that hands each later frame to read, and an idle thread that sends a one-byte heartbeat
 * frame when neither direction has moved data for idleTime. send and both threads share the alive
 * flag, the streams and the read/write timestamps. disconnect clears alive, closes everything and
 * ends both loops, and connection listeners hear CONNECTED, EXCEPTION and DISCONNECTED events.
 */
package fox.core.comm.socket;

import fox.core.util.ByteUtil;
import fox.core.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketMsgChannel implements IMessageChannel {

	private static Logger logger = LoggerFactory.getLogger(SocketMsgChannel.class);

	/**
	 * A one-byte frame holding this value is sent by idle as a heartbeat.
	 */
	private static final byte HEART_REQUEST_MARK = 0;

	/**
	 * A one-byte frame holding this value is dropped by read instead of reaching the message
	 * listener.
	 */
	private static final byte HEART_RESPONSE_MARK = 1;

	private IMessageListener messageListener;

	private List<IConnectionStateListener> connectionStateListeners = new ArrayList<IConnectionStateListener>();
	
	/**
	 * Connect timeout in milliseconds, used when connect is given -1.
	 */
	private int timeout = 60000;

	private Socket socket;

	private InputStream input;

	private OutputStream output;

	/**
	 * Loop condition of the reader and idle threads; volatile so that disconnect on another thread
	 * stops them.
	 */
	private volatile boolean alive = false;

	private String remoteAddress;

	private String localAddress;

	private String localLogicalAddr;

	private String remoteLogicalAddr;

	private Thread readThread;

	private Thread idleThread;

	/**
	 * Milliseconds without traffic before a heartbeat is sent; it also sets the idle thread's
	 * polling interval, which is read once when that thread starts.
	 */
	private long idleTime = 10000;

	private long lastReadTime;

	private long lastWriteTime;
	
	/**
	 * Held while writing a frame, so the length and body written by concurrent senders never
	 * interleave.
	 */
	private volatile Object mutex = new Object();

	public void setMessageListener(IMessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public IMessageListener getMessageListener() {
		return messageListener;
	}

	public void addConnectionStateListener(IConnectionStateListener connectionStateListener) {
		addConnectionStateListener(-1, connectionStateListener);
	}

	/**
	 * An index of -1 appends; any other index goes to List.add(int, E), which throws if it is
	 * outside 0..size.
	 */
	public void addConnectionStateListener(int index, IConnectionStateListener connectionStateListener) {
		if (connectionStateListener == null) {
			return;
		}
		synchronized (connectionStateListeners) {
			if (index == -1) {
				connectionStateListeners.add(connectionStateListener);
			} else {
				connectionStateListeners.add(index, connectionStateListener);
			}
		}
	}

	public void removeConnectionStateListener(IConnectionStateListener connectionStateListener) {
		if (connectionStateListener == null) {
			return;
		}
		synchronized (connectionStateListeners) {
			connectionStateListeners.remove(connectionStateListener);
		}
	}

	public void setIdleTime(long idleTime) {
		this.idleTime = idleTime;
	}

	public long getIdleTime() {
		return idleTime;
	}

	/**
	 * Snapshots the list under its lock and notifies from the copy, so listeners may add or remove
	 * listeners during a callback; a throwing listener is logged and the rest still run.
	 */
	private void fireConnectionStateListener(ConnectionState state, String remoteAddress, Object data) {
		List<IConnectionStateListener> listeners = new ArrayList<IConnectionStateListener>();
		synchronized (connectionStateListeners) {
			listeners.addAll(connectionStateListeners);
		}
		int size = listeners.size();
		for (int i = 0; i < size; ++i) {
			IConnectionStateListener listener = listeners.get(i);
			try {
				listener.onMessage(state, remoteAddress, data);
			} catch (Throwable cause) {
				logger.error(cause.getMessage(), cause);
			}
		}
	}

	/**
	 * Loops until exactly len bytes are stored from offset on, throwing EOFException if the stream
	 * ends first and pausing 100 ms whenever read returns 0. Returns buffer.length, not len; for
	 * an empty buffer it returns the last count, so asking for 0 bytes into new byte[0] gives 0
	 * after one pause.
	 */
	public static int readFromInputStream(InputStream in, byte[] buffer, int offset, int len) throws IOException {
		int count = -1;
		do {
			count = in.read(buffer, offset, len);
			if (count == -1) {
				throw new java.io.EOFException("end of stream");
			}
			if (count == 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					// ignore
				}
			}
			len -= count;
			offset += count;
		} while (len > 0);
		if (buffer.length == 0) {
			return count;
		}
		return buffer.length;
	}

	/**
	 * Each frame is a 4-byte length followed by that many bytes. Stream, negative-length and
	 * out-of-memory errors call disconnect, which clears alive and ends the loop; other failures
	 * are reported and reading goes on.
	 */
	private void handleReadEvent() {
		while (alive) {
			try {
				byte[] lenBytes = new byte[4];
				readFromInputStream(input, lenBytes, 0, 4);
				int len = ByteUtil.byteArray2Int(lenBytes, 0);
				byte[] content = new byte[len];
				readFromInputStream(input, content, 0, len);
				read(content);
			} catch (IOException | NegativeArraySizeException | OutOfMemoryError cause) {
				logger.error(cause.getMessage(), cause);
				fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, cause);
				disconnect();
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
				fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, cause);
			}
		}
	}

	private void handleIdleEvent() {
		// Polls at a quarter of idleTime, falling back to half and then to the whole value for
		// tiny settings: 10000 gives 2500 ms, 3 gives 1 ms through the half step, and 1 gives 1
		// ms.
		long checkInterval = idleTime / 4;
		if (checkInterval == 0) {
			checkInterval = idleTime / 2;
		}
		if (checkInterval == 0) {
			checkInterval = idleTime;
		}
		while (alive) {
			try {
				Thread.sleep(checkInterval);
				long time = System.currentTimeMillis();
				long readIdleTime = time - lastReadTime;
				long writeIdleTime = time - lastWriteTime;
				// The smaller of the two gaps is used, so a heartbeat goes out only when both
				// reading and writing have been quiet longer than idleTime; since send refreshes
				// lastWriteTime, each heartbeat restarts the write gap.
				long curIdleTime = readIdleTime > writeIdleTime ? writeIdleTime : readIdleTime;
				if (curIdleTime > idleTime) {
					idle();
				}
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}
	}

	/**
	 * Connects, then blocks until the peer sends its first frame, a metadata map; a failure here
	 * closes the socket and rethrows before any thread starts.
	 */
	public boolean connect(String address,int timeout) throws Exception {
			boolean isSSL = address.startsWith("sslsocket://");
			if (isSSL) {
		          X509TrustManager xtm = new CustomTrustManager();  
		          TrustManager[] tms = {xtm};  
		          SSLContext ctx = SSLContext.getInstance("SSL");  
		          ctx.init(null, tms, null);  
		          SSLSocketFactory factory = ctx.getSocketFactory();  
		          socket = factory.createSocket();
			} else {
				socket = new Socket();
			}
			int index = address.lastIndexOf("/");
			if (index != -1) {
				address = address.substring(index + 1);
			}
			remoteAddress = address;
			String host;
			int port = -1;
			// Splits at the last colon: "host:9000" gives host "host" and port 9000; without a
			// colon the port is 80.
			index = address.lastIndexOf(":");
			if (index != -1) {
				host = address.substring(0, index);
				port = Integer.parseInt(address.substring(index + 1));
			} else {
				host = address;
				port = 80;
			} 
			if (timeout == -1) {
				timeout = this.timeout;
			}
			SocketAddress socketAddress = new InetSocketAddress(host, port);
			byte[] content;
			try {
				socket.connect(socketAddress, timeout);
				input = new BufferedInputStream(socket.getInputStream());
				output = new BufferedOutputStream(socket.getOutputStream());
				byte[] lenBytes = new byte[4];
				readFromInputStream(input, lenBytes, 0, 4);
				int len = ByteUtil.byteArray2Int(lenBytes, 0);
				content = new byte[len];
				readFromInputStream(input, content, 0, len);
			} catch (Exception e) {
				socket.close();
				throw e;
			}
			Map<String, String> metadata = ByteUtil.bytes2Map(content);
			// The peer's toAddress becomes the remote logical address, and the local one is
			// toAddress and fromAddress joined by "|", so "a" and "b" give "a|b".
			remoteLogicalAddr = metadata.get("toAddress");
			localLogicalAddr = remoteLogicalAddr + "|" + metadata.get("fromAddress");
			localAddress = NetworkUtil.getLocalIP() + ":" + socket.getLocalPort();
			// Timestamps are set before the idle thread starts, so its first check does not
			// measure a gap from zero.
			alive = true;
			lastReadTime = lastWriteTime = System.currentTimeMillis();
			readThread = new Thread() {
				public void run() {
					handleReadEvent();
				}
			};
			readThread.start();
			idleThread = new Thread() {
				public void run() {
					handleIdleEvent();
				}
			};
			idleThread.start();
			fireConnectionStateListener(ConnectionState.CONNECTED, remoteAddress, null);
			return true;
	}

	public boolean isConnected() {
		if (this.socket == null) {
			return false;
		}
		return this.socket.isConnected();
	}

	/**
	 * Synchronized and guarded by alive, so only the first of concurrent calls from the reader,
	 * send or a caller closes the streams and fires DISCONNECTED; later calls return true at once.
	 */
	public synchronized boolean disconnect() {
		if (!alive) {
			return true;
		}
		alive = false;
		if (input != null) {
			try {
				input.close();
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}
		if (output != null) {
			try {
				output.close();
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}
		if (this.socket != null && this.socket.isConnected()) {
			try {
				this.socket.close();
				// Cleared only after a successful close, which makes isConnected report false.
				this.socket = null;
			} catch (Exception cause) {
				logger.error(cause.getMessage(), cause);
			}
		}
		fireConnectionStateListener(ConnectionState.DISCONNECTED, remoteAddress, null);
		return true;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getLocalLogicalAddress() {
		return localLogicalAddr;
	}

	public String getRemoteLogicalAddress() {
		return remoteLogicalAddr;
	}

	public void idle() {
		try {
			send(new byte[] { HEART_REQUEST_MARK });
		} catch (Exception cause) {
			// ignore
		}
	}

	public void read(byte[] data) {
		lastReadTime = System.currentTimeMillis();
		// A one-byte heartbeat reply still refreshes lastReadTime but is not passed on to the
		// listener.
		if (data.length == 1 && data[0] == HEART_RESPONSE_MARK) {
			return;
		}
		try {
			messageListener.handleMessage(remoteAddress, data);
		} catch (Exception cause) {
			logger.error(cause.getMessage(), cause);
		}
	}

	public void send(byte[] message) throws Exception{
		try {
			// Stamped before writing, even if the write then fails.
			lastWriteTime = System.currentTimeMillis();
			byte[] lenBytes = ByteUtil.int2byteArray(message.length);
			synchronized (mutex) {
				output.write(lenBytes);
				output.write(message);
				output.flush();
			}
		} catch (Exception cause) {
			logger.error(cause.getMessage(), cause);
			fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, cause);
			disconnect();
			throw cause;
		}
	}
}
