/*
 * Stands in for the app's server (which can't be had): one small program on 127.0.0.1 that serves what
 * fox.core's HttpRequester and ServiceRequester talk to, computed from the requests and the folder it serves:
 *  - HTTP file service over the folder: <any path>?op=stamp|download|upload|uploadOffset|bpUpload|batch|resolve|
 *    list|listStamps&path=... (HttpRequester's wire protocol; Fox-Encrypt bodies need setCipher)
 *  - message service: POST /message (MsgServiceTask polling: _$type get/disconnect), POST /message/post?id=|name=
 *    puts a message (JSON body or form fields) into clients' queues
 *  - trace reports and log/crash uploads: POST <...>.do, JSON array -> reports/trace/*.jsonl (one row a line),
 *    multipart -> reports/logs/ (file + params as .json)
 *  - plain requests: /error/<code>[/<reason>] answers that status with an HTML page titled by the reason; a GET
 *    of a file of the folder returns it; multipart uploads are stored under uploads/; anything else is echoed
 *    as JSON (method, path, query, headers, form, body)
 *  - a request without Fox-Session gets a new session id in the answer's Fox-Session
 *  - the socket gateway (SocketGateway) that ServiceRequester connects to
 * Usage: java fox.server.FoxServer httpPort socketPort folder   (port 0: a free port; socketPort < 0: no gateway)
 */
package fox.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fox.core.comm.http.HttpRequester;
import fox.core.security.ICipher;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FoxServer {
	private static Logger logger = LoggerFactory.getLogger(FoxServer.class);

	/** the fields of a listing line, as HttpRequester splits them */
	private static final String SPLITOR = HttpRequester.ITEM_SPLITOR;

	private static final String SESSION = "Fox-Session";
	private static final String SCALE = "Fox-Scale";
	private static final String ENCRYPT = "Fox-Encrypt";

	private static final Set<String> OPS = Set.of("stamp", "download", "upload", "uploadOffset", "bpUpload", "batch",
			"resolve", "list", "listStamps");

	private final File folder;
	private final String root;

	private HttpServer server;
	private ExecutorService executor;
	private SocketGateway gateway;
	private int httpPort = -1;
	private int socketPort = -1;

	private volatile ICipher cipher;

	/** message service: client key (session/name) -> client */
	private final Map<String, MsgClient> clients = new ConcurrentHashMap<String, MsgClient>();
	private final AtomicInteger clientSeed = new AtomicInteger(0);

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: FoxServer httpPort socketPort folder");
			System.exit(1);
		}
		final FoxServer foxServer = new FoxServer(new File(args[2]));
		foxServer.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		Runtime.getRuntime().addShutdownHook(new Thread(foxServer::stop));
		System.out.println("FoxServer http 127.0.0.1:" + foxServer.getHttpPort() + ", socket 127.0.0.1:"
				+ foxServer.getSocketPort() + ", folder " + foxServer.folder.getAbsolutePath());
		Thread.currentThread().join();
	}

	public FoxServer(File folder) throws IOException {
		folder.mkdirs();
		this.folder = folder.getCanonicalFile();
		this.root = this.folder.getPath();
	}

	/** the cipher of the encrypted file services (the app's public cipher); null: Fox-Encrypt refused */
	public void setCipher(ICipher cipher) {
		this.cipher = cipher;
	}

	public synchronized void start(int httpPort, int socketPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "fox-server-http");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		this.httpPort = server.getAddress().getPort();

		if (socketPort >= 0) {
			gateway = new SocketGateway(folder);
			this.socketPort = gateway.start(socketPort);
		}
	}

	public synchronized void stop() {
		if (gateway != null) {
			gateway.stop();
			gateway = null;
		}
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getHttpPort() {
		return httpPort;
	}

	public int getSocketPort() {
		return socketPort;
	}

	public File getFolder() {
		return folder;
	}

	// dispatch
	// -------------------------------------------------------------------------
	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			logger.info(ex.getRequestMethod() + " " + ex.getRequestURI());

			String session = ex.getRequestHeaders().getFirst(SESSION);
			if (session == null || session.length() == 0) {
				ex.getResponseHeaders().set(SESSION, UUID.randomUUID().toString());
			}

			String op = query.get("op");
			if (op != null && OPS.contains(op)) {
				fileService(ex, op, query);
			} else if (path.equals("/message")) {
				messagePoll(ex);
			} else if (path.equals("/message/post")) {
				messagePost(ex, query);
			} else if (path.endsWith(".do")) {
				report(ex, path);
			} else if (path.startsWith("/error/")) {
				error(ex, path);
			} else {
				plain(ex, path, query);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			try {
				sendError(ex, 500, e.toString());
			} catch (Exception e2) {
				// the answer was already under way
			}
		} finally {
			ex.close();
		}
	}

	// file service
	// -------------------------------------------------------------------------
	private void fileService(HttpExchange ex, String op, Map<String, String> query) throws Exception {
		String path = trim(query.get("path"));
		File file = resolve(path);
		if (file == null) {
			sendError(ex, 403, "path outside the served folder: " + path);
			return;
		}
		boolean encrypt = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst(ENCRYPT));
		if (encrypt && cipher == null && (op.equals("download") || op.equals("upload") || op.equals("bpUpload")
				|| op.equals("batch"))) {
			sendError(ex, 501, "encryption not configured on the server");
			return;
		}

		switch (op) {
		case "stamp":
			if (!file.isFile()) {
				sendError(ex, 404, "file not found: " + path);
			} else {
				sendText(ex, 200, md5(file));
			}
			break;
		case "resolve": {
			JSONObject json = new JSONObject();
			json.put("path", path);
			json.put("exists", file.exists());
			if (file.exists()) {
				json.put("type", file.isDirectory() ? "directory" : "file");
				json.put("size", file.isDirectory() ? 0 : file.length());
				json.put("lastModified", file.lastModified());
			}
			String scale = ex.getRequestHeaders().getFirst(SCALE);
			if (scale != null) {
				json.put("scale", scale);
			}
			sendJson(ex, 200, json);
			break;
		}
		case "list":
			sendText(ex, 200, list(path, file));
			break;
		case "listStamps":
			sendText(ex, 200, listStamps(path, file));
			break;
		case "download":
			download(ex, path, file, "true".equals(query.get("thumbnail")), encrypt);
			break;
		case "upload":
			upload(ex, path, query, encrypt);
			break;
		case "uploadOffset": {
			File target = uploadTarget(path, query);
			if (target == null) {
				sendError(ex, 403, "bad upload name: " + query.get("name"));
				return;
			}
			File part = partOf(target);
			long total = Long.parseLong(query.get("total"));
			if (part.isFile() && part.length() > total) {
				part.delete();
			}
			sendText(ex, 200, String.valueOf(part.isFile() ? part.length() : 0));
			break;
		}
		case "bpUpload":
			bpUpload(ex, path, query, encrypt);
			break;
		case "batch":
			batch(ex, path, file, encrypt);
			break;
		default:
			sendError(ex, 400, "unknown op " + op);
		}
	}

	/** path line (the directory), then "-"|"d", size, lastModified, name of each entry */
	private String list(String path, File file) {
		if (!file.exists()) {
			return "";
		}
		File dir = file.isDirectory() ? file : file.getParentFile();
		String dirPath = file.isDirectory() ? path : parentOf(path);
		File[] files = file.isDirectory() ? sorted(dir.listFiles()) : new File[] { file };
		StringBuilder sb = new StringBuilder(shown(dirPath)).append('\n');
		for (File f : files) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			sb.append(f.isDirectory() ? "d" : "-").append(SPLITOR);
			sb.append(f.isDirectory() ? 0 : f.length()).append(SPLITOR);
			sb.append(f.lastModified()).append(SPLITOR);
			sb.append(f.getName()).append('\n');
		}
		return sb.toString();
	}

	/** path line, then name (relative to the path), md5, size of each file below it */
	private String listStamps(String path, File file) throws Exception {
		if (!file.exists()) {
			return "";
		}
		StringBuilder sb = new StringBuilder(shown(path)).append('\n');
		if (file.isFile()) {
			sb.append(file.getName()).append(SPLITOR).append(md5(file)).append(SPLITOR).append(file.length());
			sb.append('\n');
			return sb.toString();
		}
		List<File> files = new ArrayList<File>();
		walk(file, files);
		int len = file.getPath().length() + 1;
		for (File f : files) {
			String name = f.getPath().substring(len).replace('\\', '/');
			sb.append(name).append(SPLITOR).append(md5(f)).append(SPLITOR).append(f.length()).append('\n');
		}
		return sb.toString();
	}

	private void download(HttpExchange ex, String path, File file, boolean thumbnail, boolean encrypt)
			throws Exception {
		if (!file.isFile()) {
			sendError(ex, 404, "file not found: " + path);
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			byte[] bytes = thumbnail ? thumbnail(file) : Files.readAllBytes(file.toPath());
			sendBytes(ex, 200, encrypt ? cipher.encrypt(bytes) : bytes, "application/octet-stream");
			return;
		}

		// a page: Range "bytes=a-b"
		long size = file.length();
		String[] ab = range.replace("bytes=", "").trim().split("-", 2);
		long start = Long.parseLong(ab[0].trim());
		long end = (ab.length > 1 && ab[1].trim().length() > 0) ? Long.parseLong(ab[1].trim()) : size - 1;
		if (start >= size) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
			sendError(ex, 416, "range not satisfiable: " + range);
			return;
		}
		end = Math.min(end, size - 1);
		byte[] page = new byte[(int) (end - start + 1)];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			raf.seek(start);
			raf.readFully(page);
		} finally {
			raf.close();
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		sendBytes(ex, 206, encrypt ? cipher.encrypt(page) : page, "application/octet-stream");
	}

	private void upload(HttpExchange ex, String path, Map<String, String> query, boolean encrypt) throws Exception {
		File target = uploadTarget(path, query);
		if (target == null) {
			sendError(ex, 403, "bad upload name: " + query.get("name"));
			return;
		}
		byte[] body = readAll(ex.getRequestBody());
		if (encrypt) {
			body = cipher.decrypt(body);
		}
		target.getParentFile().mkdirs();
		File tmp = new File(target.getParentFile(), "." + target.getName() + ".upload");
		Files.write(tmp.toPath(), body);
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		sendJson(ex, 200, fileInfo(target));
	}

	/** a page at offset (= what the partial file holds); the file is complete at total */
	private void bpUpload(HttpExchange ex, String path, Map<String, String> query, boolean encrypt) throws Exception {
		File target = uploadTarget(path, query);
		if (target == null) {
			sendError(ex, 403, "bad upload name: " + query.get("name"));
			return;
		}
		long offset = Long.parseLong(query.get("offset"));
		long total = Long.parseLong(query.get("total"));
		byte[] page = readAll(ex.getRequestBody());
		if (encrypt) {
			page = cipher.decrypt(page);
		}
		target.getParentFile().mkdirs();
		File part = partOf(target);
		long held = part.isFile() ? part.length() : 0;
		if (offset != 0 && offset != held) {
			sendError(ex, 409, "offset " + offset + " does not match the " + held + " bytes held");
			return;
		}
		OutputStream out = new FileOutputStream(part, offset != 0);
		try {
			out.write(page);
		} finally {
			out.close();
		}
		JSONObject json = new JSONObject();
		json.put("offset", part.length());
		json.put("done", part.length() >= total);
		if (part.length() >= total) {
			Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			json.put("file", fileInfo(target));
		}
		sendJson(ex, 200, json);
	}

	/** body: one path (relative to the directory) a line; answer: a zip of them */
	private void batch(HttpExchange ex, String path, File dir, boolean encrypt) throws Exception {
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes, StandardCharsets.UTF_8);
		for (String line : body.split("\n")) {
			String rel = trim(line.trim());
			if (rel.length() == 0) {
				continue;
			}
			File file = resolve(path.length() == 0 ? rel : path + "/" + rel);
			if (file == null || !file.isFile()) {
				sendError(ex, 404, "file not found: " + path + "/" + rel);
				return;
			}
			zip.putNextEntry(new java.util.zip.ZipEntry(rel));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		zip.close();
		byte[] data = bytes.toByteArray();
		sendBytes(ex, 200, encrypt ? cipher.encrypt(data) : data, "application/zip");
	}

	private File uploadTarget(String path, Map<String, String> query) {
		String name = query.get("name");
		if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		return resolve(path.length() == 0 ? name : path + "/" + name);
	}

	private static File partOf(File target) {
		return new File(target.getParentFile(), "." + target.getName() + ".part");
	}

	/** a scaled-down copy (at most 128 px a side) of an image; other files as they are */
	private static byte[] thumbnail(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			return Files.readAllBytes(file.toPath());
		}
		double scale = Math.min(1.0, 128.0 / Math.max(image.getWidth(), image.getHeight()));
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = small.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String name = file.getName().toLowerCase();
		ImageIO.write(small, name.endsWith(".png") ? "png" : "jpg", out);
		return out.toByteArray();
	}

	// message service
	// -------------------------------------------------------------------------
	private static class MsgClient {
		String id;
		String name;
		Queue<JSONObject> queue = new ConcurrentLinkedQueue<JSONObject>();
	}

	/** form: _$type (get|disconnect), _$name, _$sessionid */
	private void messagePoll(HttpExchange ex) throws Exception {
		Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		String type = form.getOrDefault("_$type", "get");
		String name = form.getOrDefault("_$name", "");
		String session = form.get("_$sessionid");
		if (session == null || session.length() == 0) {
			session = ex.getRequestHeaders().getFirst(SESSION);
		}
		String key = ((session == null || session.length() == 0) ? "anonymous" : session) + "/" + name;

		JSONObject json = new JSONObject();
		if ("disconnect".equals(type)) {
			MsgClient client = clients.remove(key);
			json.put("msgType", "#disconnect");
			json.put("content", (client == null) ? "" : client.id);
			sendJson(ex, 200, json);
			return;
		}

		MsgClient client = clients.get(key);
		if (client == null) {
			client = new MsgClient();
			client.id = "msg-" + clientSeed.incrementAndGet();
			client.name = name;
			clients.put(key, client);
			json.put("msgType", "#info");
			json.put("content", client.id);
			json.put("remaining", 0);
			sendJson(ex, 200, json);
			return;
		}

		JSONObject message = client.queue.poll();
		if (message == null) {
			json.put("msgType", "#heart");
			json.put("remaining", 0);
			sendJson(ex, 200, json);
			return;
		}
		message.put("remaining", client.queue.size());
		sendJson(ex, 200, message);
	}

	/** query id (a client) or name (every client of a service); body: JSON message or form msgType, content */
	private void messagePost(HttpExchange ex, Map<String, String> query) throws Exception {
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		JSONObject message;
		if (type != null && type.contains("json")) {
			message = new JSONObject(body);
		} else {
			message = new JSONObject();
			for (Map.Entry<String, String> entry : parseForm(body).entrySet()) {
				message.put(entry.getKey(), entry.getValue());
			}
		}
		if (!message.has("msgType")) {
			message.put("msgType", "message");
		}
		String id = query.get("id");
		String name = query.get("name");

		int count = 0;
		for (MsgClient client : clients.values()) {
			if ((id != null && id.equals(client.id)) || (id == null && name != null && name.equals(client.name))) {
				client.queue.add(new JSONObject(message.toString()));
				count++;
			}
		}
		if (count == 0) {
			sendError(ex, 404, "no message client " + ((id != null) ? id : name));
			return;
		}
		JSONObject json = new JSONObject();
		json.put("delivered", count);
		sendJson(ex, 200, json);
	}

	// trace reports, log uploads
	// -------------------------------------------------------------------------
	private void report(HttpExchange ex, String path) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String base = trim(path.substring(0, path.length() - 3)).replace('/', '.');
		if (base.length() == 0) {
			base = "report";
		}

		if (type != null && type.startsWith("multipart/")) {
			Multipart multipart = Multipart.parse(type, readAll(ex.getRequestBody()));
			File dir = new File(folder, "reports/logs");
			dir.mkdirs();
			String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
			String data = multipart.fields.get("data");
			String name = safeName((data != null && data.length() > 0) ? data : stamp + ".log");
			JSONObject json = new JSONObject();
			if (multipart.file != null) {
				File file = new File(dir, name);
				Files.write(file.toPath(), multipart.file);
				json.put("file", "reports/logs/" + name);
				json.put("size", multipart.file.length);
			}
			JSONObject params = new JSONObject();
			for (Map.Entry<String, String> entry : multipart.fields.entrySet()) {
				params.put(entry.getKey(), entry.getValue());
			}
			params.put("fileName", multipart.fileName);
			Files.write(new File(dir, name + ".json").toPath(), params.toString(2).getBytes(StandardCharsets.UTF_8));
			json.put("params", params);
			sendJson(ex, 200, json);
			return;
		}

		JSONArray rows = new JSONArray(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		File dir = new File(folder, "reports/trace");
		dir.mkdirs();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			sb.append(rows.get(i).toString()).append('\n');
		}
		synchronized (this) {
			Files.write(new File(dir, base + ".jsonl").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		}
		JSONObject json = new JSONObject();
		json.put("count", rows.length());
		json.put("file", "reports/trace/" + base + ".jsonl");
		sendJson(ex, 200, json);
	}

	// plain requests
	// -------------------------------------------------------------------------
	/** /error/<code>[/<reason>] */
	private void error(HttpExchange ex, String path) throws IOException {
		readAll(ex.getRequestBody());
		String[] parts = path.substring("/error/".length()).split("/", 2);
		int code;
		try {
			code = Integer.parseInt(parts[0]);
		} catch (NumberFormatException e) {
			code = 400;
		}
		if (code < 200 || code > 599) {
			code = 400;
		}
		String reason = (parts.length > 1 && parts[1].length() > 0) ? parts[1] : reasonPhrase(code);
		sendError(ex, code, reason);
	}

	private void plain(HttpExchange ex, String path, Map<String, String> query) throws Exception {
		String method = ex.getRequestMethod();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(ex.getRequestBody());

		File file = resolve(trim(path));
		if ("GET".equals(method) && file != null && file.isFile()) {
			sendBytes(ex, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
			return;
		}

		JSONObject json = new JSONObject();
		json.put("method", method);
		json.put("path", path);
		json.put("query", new JSONObject(query));
		JSONObject headers = new JSONObject();
		for (Map.Entry<String, List<String>> entry : ex.getRequestHeaders().entrySet()) {
			headers.put(entry.getKey(), String.join(";", entry.getValue()));
		}
		json.put("headers", headers);

		if (type != null && type.startsWith("multipart/")) {
			// an upload: stored under uploads/
			Multipart multipart = Multipart.parse(type, body);
			json.put("form", new JSONObject(multipart.fields));
			if (multipart.file != null) {
				String name = safeName(multipart.fileName);
				File dir = new File(folder, "uploads");
				dir.mkdirs();
				File saved = new File(dir, name);
				Files.write(saved.toPath(), multipart.file);
				json.put("file", fileInfo(saved));
			}
		} else {
			String text = new String(body, charsetOf(type));
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				json.put("form", new JSONObject(parseForm(text)));
			}
			json.put("body", text);
		}
		sendJson(ex, 200, json);
	}

	// helpers
	// -------------------------------------------------------------------------
	/** the file of a path relative to the folder; null when it leaves the folder */
	private File resolve(String path) {
		try {
			File file = new File(folder, trim(path)).getCanonicalFile();
			String p = file.getPath();
			if (p.equals(root) || p.startsWith(root + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			logger.warn(e.getMessage());
		}
		return null;
	}

	private JSONObject fileInfo(File file) throws Exception {
		JSONObject json = new JSONObject();
		json.put("path", file.getPath().substring(root.length() + 1).replace('\\', '/'));
		json.put("size", file.length());
		json.put("md5", md5(file));
		return json;
	}

	private static void walk(File dir, List<File> files) {
		for (File f : sorted(dir.listFiles())) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				walk(f, files);
			} else {
				files.add(f);
			}
		}
	}

	private static File[] sorted(File[] files) {
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static String trim(String path) {
		if (path == null) {
			return "";
		}
		String s = path.replace('\\', '/');
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** a path line: the root as "/" (an empty line would be lost) */
	private static String shown(String path) {
		return (path.length() == 0) ? "/" : path;
	}

	private static String parentOf(String path) {
		int index = path.lastIndexOf('/');
		return (index == -1) ? "" : path.substring(0, index);
	}

	private static String safeName(String name) {
		if (name == null || name.length() == 0) {
			return "upload-" + System.currentTimeMillis();
		}
		name = name.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.startsWith(".") ? "_" + name : name;
	}

	private static String md5(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[64 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (s == null || s.length() == 0) {
			return map;
		}
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int index = pair.indexOf('=');
			String key = (index == -1) ? pair : pair.substring(0, index);
			String value = (index == -1) ? "" : pair.substring(index + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static String charsetOf(String type) {
		if (type != null) {
			int index = type.toLowerCase().indexOf("charset=");
			if (index != -1) {
				return type.substring(index + 8).split(";")[0].replace("\"", "").trim();
			}
		}
		return "UTF-8";
	}

	private static String reasonPhrase(int code) {
		switch (code) {
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 409: return "Conflict";
		case 500: return "Internal Server Error";
		case 502: return "Bad Gateway";
		case 503: return "Service Unavailable";
		default: return "HTTP Error " + code;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[64 * 1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/** an HTML page whose title is the reason (HttpRequester reads it with Reason.parser) */
	private static void sendError(HttpExchange ex, int code, String reason) throws IOException {
		String html = "<html><head><title>" + escape(reason) + "</title></head><body><h1>" + code + " "
				+ escape(reason) + "</h1></body></html>";
		sendBytes(ex, code, html.getBytes(StandardCharsets.UTF_8), "text/html; charset=UTF-8");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void sendText(HttpExchange ex, int code, String text) throws IOException {
		sendBytes(ex, code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
		sendBytes(ex, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
	}

	private static void sendBytes(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
		Headers headers = ex.getResponseHeaders();
		headers.set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, (head || bytes.length == 0) ? -1 : bytes.length);
		if (!head && bytes.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	/**
	 * A multipart/form-data body: its fields and its (first) file part.
	 */
	private static class Multipart {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		String fileName;
		byte[] file;

		static Multipart parse(String type, byte[] body) throws IOException {
			Multipart multipart = new Multipart();
			int index = type.indexOf("boundary=");
			if (index == -1) {
				throw new IOException("multipart without boundary");
			}
			String boundary = type.substring(index + 9).split(";")[0].replace("\"", "").trim();
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

			int pos = indexOf(body, delimiter, 0);
			while (pos != -1) {
				int start = pos + delimiter.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break; // closing delimiter
				}
				start += 2; // CRLF
				int next = indexOf(body, delimiter, start);
				if (next == -1) {
					break;
				}
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
				String name = param(head, "name");
				String fileName = param(head, "filename");
				if (fileName != null) {
					if (multipart.file == null) {
						multipart.fileName = fileName;
						multipart.file = content;
					}
				} else if (name != null) {
					multipart.fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next;
			}
			return multipart;
		}

		private static String param(String head, String key) {
			String token = key + "=\"";
			int index = head.indexOf("; " + token);
			if (index == -1) {
				return null;
			}
			int start = index + 2 + token.length();
			int end = head.indexOf('"', start);
			return (end == -1) ? null : head.substring(start, end);
		}

		private static int indexOf(byte[] data, byte[] pattern, int from) {
			outer: for (int i = from; i <= data.length - pattern.length; i++) {
				for (int j = 0; j < pattern.length; j++) {
					if (data[i + j] != pattern[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}
	}
}
