// Stands in for the app's socket gateway: the node that fox.core.comm.socket.ServiceRequester connects to.
// It speaks what SocketMsgChannel and MessageParser frame: each frame is [4-byte big-endian length][payload];
// the first frame (gateway to client) is the metadata handshake, then MessageParser messages and heartbeats.
package fox.server;

import fox.core.comm.socket.ContentType;
import fox.core.comm.socket.Message;
import fox.core.comm.socket.MessageParser;
import fox.core.comm.socket.MessageType;
import fox.core.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketGateway {
	private static Logger logger = LoggerFactory.getLogger(SocketGateway.class);

	/** logical address of the gateway node, sent as "toAddress" in the handshake */
	public static final String NODE = "gateway";
	public static final String MODULE = "TradeServer";
	public static final String SERVICE = "ServiceRequestAcceptor";

	private static final byte HEART_REQUEST_MARK = 0;
	private static final byte HEART_RESPONSE_MARK = 1;

	private final File folder;
	// the gateway has no app settings: keep MessageParser's default compress threshold
	private final MessageParser parser = new MessageParser() {
		@Override
		protected void loadConfig() {
		}
	};
	private final List<Connection> connections = new CopyOnWriteArrayList<>();
	private final AtomicLong seed = new AtomicLong();
	private ServerSocket serverSocket;
	private ExecutorService workers;
	private ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();

	/** folder: the files that path "/file" serves */
	public SocketGateway(File folder) {
		this.folder = folder;
	}

	/** An SSLServerSocketFactory makes a TLS gateway, for "sslsocket://" addresses. */
	public void setServerSocketFactory(ServerSocketFactory serverSocketFactory) {
		this.serverSocketFactory = serverSocketFactory;
	}

	/** Binds 127.0.0.1:port (0 = a free port) and returns the bound port. */
	public synchronized int start(int port) {
		try {
			serverSocket = serverSocketFactory.createServerSocket();
			serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		workers = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "socket-gateway-worker");
			t.setDaemon(true);
			return t;
		});
		final ServerSocket server = serverSocket;
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Connection connection = new Connection(server.accept());
					connections.add(connection);
					workers.execute(connection);
				} catch (IOException e) {
					if (!server.isClosed()) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}, "socket-gateway-" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		logger.info("socket gateway on 127.0.0.1:{}", serverSocket.getLocalPort());
		return serverSocket.getLocalPort();
	}

	/** Closes the server socket and every client connection. */
	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
		for (Connection connection : connections) {
			connection.close();
		}
		if (workers != null) {
			workers.shutdownNow();
		}
	}

	private class Connection implements Runnable {
		private final Socket socket;
		private final String clientAddress;
		private OutputStream out;

		Connection(Socket socket) {
			this.socket = socket;
			this.clientAddress = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		}

		public void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// handshake: [len][key][len][value]... as ByteUtil.bytes2Map reads it
				ByteArrayOutputStream meta = new ByteArrayOutputStream();
				for (String s : new String[] { "toAddress", NODE, "fromAddress", clientAddress }) {
					byte[] bytes = ByteUtil.str2Bytes(s);
					meta.write(ByteUtil.int2byteArray(bytes.length));
					meta.write(bytes);
				}
				send(meta.toByteArray());
				byte[] lenBytes = new byte[4];
				while (true) {
					in.readFully(lenBytes);
					byte[] frame = new byte[ByteUtil.byteArray2Int(lenBytes, 0)];
					in.readFully(frame);
					if (frame.length == 1 && frame[0] == HEART_REQUEST_MARK) {
						send(new byte[] { HEART_RESPONSE_MARK });
						continue;
					}
					final Message message = parser.decodeMessage(frame);
					workers.execute(() -> handle(message));
				}
			} catch (Exception e) {
				if (!socket.isClosed()) {
					logger.info("client {} gone: {}", clientAddress, e.toString());
				}
			} finally {
				close();
			}
		}

		synchronized void send(byte[] payload) throws IOException {
			out.write(ByteUtil.int2byteArray(payload.length));
			out.write(payload);
			out.flush();
		}

		void send(String des, String id, String seId, String statusCode, Object content, ContentType type)
				throws Exception {
			Map<String, String> headers = new HashMap<>();
			headers.put("msgType", MessageType.Response.value());
			headers.put("des", des);
			headers.put("id", id);
			headers.put("type", type.value());
			headers.put("statusCode", statusCode);
			headers.put("seId", seId);
			send(parser.encodeMessage(new Message(headers, content)));
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}

		private void handle(Message message) {
			String msgType = message.getHeader("msgType");
			String src = message.getHeader("src");
			String id = message.getHeader("id");
			if (!MessageType.Request.value().equals(msgType)) {
				// the client's own responses (e.g. an error about a frame it could not read)
				logger.info("{} from {}: {} {}", msgType, src, message.getHeader("statusCode"), message.getContent());
				return;
			}
			String seId = message.getHeader("seId");
			if (seId == null) {
				seId = "se_" + seed.incrementAndGet();
			}
			try {
				// des = node/module/service, as MessageHandler.asyncSend builds it
				String[] des = message.getHeader("des").split("/");
				if (des.length < 3 || !MODULE.equals(des[1]) || !SERVICE.equals(des[2])) {
					String service = des.length < 3 ? message.getHeader("des") : des[1] + "/" + des[2];
					send(src, id, seId, "400", "the message service[" + service + "],not exist",
							ContentType.String_UTF8);
					return;
				}
				// as MessageHandler.handleRequest: report "connected", then run the service
				send(src, id, seId, "100", "connected", ContentType.String_UTF8);
				byte[] body;
				try {
					body = accept((byte[]) message.getContent(), src, id, seId);
				} catch (Throwable e) {
					logger.info("service error: {}", e.toString());
					send(src, id, seId, "500", errorText(e), ContentType.String_UTF8);
					return;
				}
				send(src, id, seId, "200", body, ContentType.Binary_Array);
			} catch (Exception e) {
				logger.info("cannot answer {}: {}", src, e.toString());
			}
		}

		/** ServiceRequestAcceptor: [len][invokeId][len][name][len][path][mark][len][json] -> [mark][len][json] */
		private byte[] accept(byte[] in, String src, String id, String seId) throws Exception {
			int index = 0;
			String[] fields = new String[3];
			for (int i = 0; i < 3; i++) {
				int len = ByteUtil.byteArray2Int(in, index);
				fields[i] = ByteUtil.bytes2Str(in, index + 4, len);
				index += 4 + len;
			}
			String invokeId = fields[0], name = fields[1], path = fields[2];
			byte mark = in[index++];
			int len = ByteUtil.byteArray2Int(in, index);
			JSONObject data = new JSONObject(ByteUtil.bytes2Str(in, index + 4, len));
			logger.info("request {} path[{}] from {} ({})", invokeId, path, name, clientAddress);

			JSONObject res = new JSONObject();
			res.put("path", path);
			res.put("invokeId", invokeId);
			if ("/echo".equals(path)) {
				res.put("name", name);
				res.put("data", data);
				TreeSet<String> keys = new TreeSet<>();
				double sum = 0;
				int count = 0;
				for (Iterator<String> it = data.keys(); it.hasNext();) {
					String key = it.next();
					keys.add(key);
					Object value = data.get(key);
					if (value instanceof Number) {
						sum += ((Number) value).doubleValue();
						count++;
					}
				}
				res.put("keys", new JSONArray(keys));
				res.put("count", count);
				res.put("sum", sum);
			} else if ("/sleep".equals(path)) {
				// sleeps "ms"; with "report" > 0 it reports the invokeId every "report" ms (keeps the client waiting)
				long ms = data.optLong("ms", 0);
				long interval = data.optLong("report", 0);
				long start = System.currentTimeMillis();
				long left;
				while ((left = start + ms - System.currentTimeMillis()) > 0) {
					Thread.sleep(interval > 0 ? Math.min(interval, left) : left);
					if (interval > 0 && System.currentTimeMillis() < start + ms) {
						send(src, id, seId, "100", invokeId, ContentType.String_UTF8);
					}
				}
				res.put("slept", System.currentTimeMillis() - start);
			} else if ("/file".equals(path)) {
				String file = data.getString("path");
				File f = new File(folder, file).getCanonicalFile();
				if (!f.getPath().startsWith(folder.getCanonicalPath() + File.separator) || !f.isFile()) {
					throw new FileNotFoundException("file[" + file + "] not exist");
				}
				byte[] bytes = Files.readAllBytes(f.toPath());
				res.put("file", file);
				res.put("size", bytes.length);
				res.put("content", new String(bytes, StandardCharsets.UTF_8));
			} else {
				throw new Exception("service path[" + path + "] not exist");
			}
			byte[] json = ByteUtil.str2Bytes(res.toString());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(mark);
			out.write(ByteUtil.int2byteArray(json.length));
			out.write(json);
			return out.toByteArray();
		}

		/** as MessageHandler.responseException: message, "><", the first stack lines */
		private String errorText(Throwable e) {
			StringBuilder sb = new StringBuilder(e.getMessage() == null ? e.toString() : e.getMessage());
			sb.append("><");
			StackTraceElement[] stes = e.getStackTrace();
			for (int i = 0; i < Math.min(15, stes.length); i++) {
				sb.append(stes[i]).append("\n\t");
			}
			return sb.toString();
		}
	}
}
