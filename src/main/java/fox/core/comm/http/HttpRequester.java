/*
 * HTTP client for one app, handed out per app name, with a shared instance for the main app.
 * Unless a call is raw, open() sends the app's session id, and keepSession() stores any new id the
 * server returns in a response. Plain requests go through open, write and response. File-service
 * calls build their URL with serviceUrl and open it with openService, which adds the scale and
 * encryption headers. When the service has a cipher, bodies are encrypted on the way out and
 * decrypted on the way in. Paged transfers resume from the offset the server reports (upload) or
 * from the length of a local .tmp file (download), and report progress through Progress.
 */
package fox.core.comm.http;

import fox.core.GlobalConstant;
import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.security.ICipher;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonResult;
import fox.core.util.http.Item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP access of an app: plain requests, direct uploads/downloads and the server's file service.
 * <p>
 * File service: {@code <address>/<fileService>?op=<op>&path=<remote path>[&...]} (fileService null means
 * "publicity/fileService"), ops: stamp, download (a Range header pages it), upload, uploadOffset, bpUpload,
 * batch, resolve, list, listStamps. Fox-Session carries the app's session, Fox-Scale the version scale,
 * Fox-Encrypt marks a body encrypted with the service's cipher (FileServiceCipher).
 */
public class HttpRequester {
	private static Logger logger = LoggerFactory.getLogger(HttpRequester.class);

	/** separator of the fields of a listing line */
	public static final String ITEM_SPLITOR = "\t";

	/**
	 * Service path used when a caller passes a null or empty fileService; see serviceName.
	 */
	private static final String PUBLIC_FILE_SERVICE = "publicity/fileService";

	/**
	 * Default page size (512 KiB) for breakpointUpload and breakpointDownload when pageSize <= 0.
	 */
	private static final int PAGE_SIZE = 512 * 1024;

	/**
	 * Buffer size for stream copies and the chunk size of chunked uploads.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Main-app requester (appName null), created when the class loads.
	 */
	private static HttpRequester defaultRequester = new HttpRequester(null);

	/**
	 * One requester per app name, created lazily; a concurrent map so get() can be called from
	 * several threads.
	 */
	private static Map<String, HttpRequester> requesters = new ConcurrentHashMap<String, HttpRequester>();

	public static HttpRequester getDefault() {
		return defaultRequester;
	}

	public static HttpRequester get(String appName) {
		// ConcurrentHashMap rejects null keys, so the main app is served by the separate default
		// instance.
		if (appName == null) {
			return defaultRequester;
		}
		// computeIfAbsent is atomic, so each name gets a single requester even with concurrent
		// callers.
		return requesters.computeIfAbsent(appName, HttpRequester::new);
	}

	/** null for the main app */
	private final String appName;

	/**
	 * Private so instances come only from getDefault and get.
	 */
	private HttpRequester(String appName) {
		this.appName = appName;
	}

	// session
	// -------------------------------------------------------------------------
	private Session getSession(boolean create) {
		SessionManager manager = SessionManager.getInstance();
		// With create false the result may be null; open() checks for that, while keepSession
		// passes true.
		return (appName == null) ? manager.getDefault(create) : manager.get(appName, create);
	}

	/** takes the session id handed out by the server */
	private void keepSession(HttpURLConnection conn) {
		String id = conn.getHeaderField(Header.SESSION);
		// A response without the header, or with an empty one, leaves the stored session
		// untouched.
		if (id == null || id.length() == 0) {
			return;
		}
		// Creates the session if needed, so the first id the server hands out is kept.
		Session session = getSession(true);
		// Writes only when the id changed.
		if (!id.equals(session.getId())) {
			session.setId(id);
		}
	}

	// plain requests
	// -------------------------------------------------------------------------
	/**
	 * POST to url: data is a Map (form-encoded) when processData, else sent as it is.
	 * @return {code, message, data, header}
	 */
	@SuppressWarnings("unchecked")
	public JSONObject request(String url, Map<String, String> headers, Object data, String encoding, int timeout,
			boolean processData, String traceId) {
		// Every failure, network errors included, becomes an error result instead of being thrown.
		try {
			if (encoding == null || encoding.length() == 0) {
				encoding = GlobalConstant.ENCODING;
			}
			String body;
			// A Map is form-encoded only with processData; other data, or a Map without
			// processData, is sent via toString, and null as an empty body.
			if (processData && (data instanceof Map)) {
				body = formEncode((Map<String, String>) data, encoding);
			} else {
				body = (data == null) ? "" : data.toString();
			}

			HttpURLConnection conn = open(url, "POST", headers, timeout, false);
			if (traceId != null) {
				conn.setRequestProperty(Header.TRACE, traceId);
			}
			// A caller's Content-Type wins (compared case-insensitively); otherwise the type
			// follows processData and names the chosen charset.
			if (!contains(headers, "Content-Type")) {
				String type = processData ? "application/x-www-form-urlencoded" : "text/plain";
				conn.setRequestProperty("Content-Type", type + ";charset=" + encoding);
			}
			// Bytes are encoded with the same charset the Content-Type announces.
			write(conn, body.getBytes(encoding));

			// response() takes the charset from the response's Content-Type and falls back to
			// encoding.
			HttpResponse response = response(conn, encoding, false);
			String text = response.getDataAsString();
			JSONObject result;
			// Only 200 counts as success; any other code puts the server's reason, or "HTTP
			// <code>" for a blank body, in the message.
			if (response.code == 200) {
				result = JsonResult.wrap(ICallback.SUCCESS, "success", text);
			} else {
				result = JsonResult.wrap(ICallback.ERROR, reason(text, response.code), text);
			}
			result.put("header", response.getResponseHeadersAsJson());
			return result;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Some exceptions have no message; toString then gives at least the class name.
			String message = (e.getMessage() == null) ? e.toString() : e.getMessage();
			return JsonResult.wrap(ICallback.ERROR, message, "");
		}
	}

	/**
	 * Form post; raw: no Fox-Session header sent or taken.
	 */
	public HttpResponse send(String url, Map<String, String> headers, Map<String, String> data, String encoding,
			int timeout, boolean raw) throws Exception {
		if (encoding == null || encoding.length() == 0) {
			encoding = GlobalConstant.ENCODING;
		}
		HttpURLConnection conn = open(url, "POST", headers, timeout, raw);
		if (!contains(headers, "Content-Type")) {
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
		}
		// A null data map gives an empty body, because formEncode returns "".
		write(conn, formEncode(data, encoding).getBytes(encoding));
		return response(conn, encoding, raw);
	}

	/**
	 * True when the server at address answers.
	 */
	public boolean ping(String address, int timeout) {
		try {
			// raw: a ping neither sends nor takes the session.
			HttpURLConnection conn = open(address, "GET", null, timeout, true);
			int code = conn.getResponseCode();
			// Reads and drops the body (the error stream for 4xx/5xx) so the response is consumed.
			readBody(conn, code);
			// Any status below 500 means the server answered: 404 gives true, 503 false, and -1
			// (no valid status line) false.
			return code > 0 && code < 500;
		} catch (Exception e) {
			logger.warn("ping " + address + " failed: " + e.getMessage());
			return false;
		}
	}

	// complete URLs
	// -------------------------------------------------------------------------
	/**
	 * GET (data as query) or POST (data as form) to url, the body written to out.
	 */
	public boolean directDownload(String url, Map<String, String> headers, Map<String, String> data, OutputStream out,
			int timeout, String method, boolean raw) throws Exception {
		// Any method other than GET (case-insensitive) is sent as POST.
		boolean get = "GET".equalsIgnoreCase(method);
		String query = formEncode(data, GlobalConstant.ENCODING);
		if (get && query.length() > 0) {
			url += ((url.indexOf('?') == -1) ? "?" : "&") + query;
		}

		HttpURLConnection conn = open(url, get ? "GET" : "POST", headers, timeout, raw);
		if (!get) {
			if (!contains(headers, "Content-Type")) {
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=" + GlobalConstant.ENCODING);
			}
			// POST sends the same encoded query as its body; GET sends none.
			write(conn, query.getBytes(GlobalConstant.ENCODING));
		}

		int code = conn.getResponseCode();
		if (!raw) {
			keepSession(conn);
		}
		// On a non-200 answer the error body is read for the reason and nothing is written to out.
		if (code != 200) {
			logger.warn("download " + url + " failed: " + reason(conn, code));
			return false;
		}
		InputStream in = conn.getInputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		// out is flushed but not closed; the caller owns it.
		out.flush();
		return true;
	}

	/**
	 * multipart/form-data POST of the data fields and the stream as part "file".
	 */
	public HttpResponse directUpload(String url, String fileName, InputStream in, Map<String, String> headers,
			Map<String, String> data, int timeout, boolean raw) throws Exception {
		return multipart(url, headers, data, fileName, in, timeout, raw);
	}

	/**
	 * multipart/form-data POST of the data fields and the file (may be null) as part "file".
	 */
	public HttpResponse directUpload(String url, Map<String, String> headers, Map<String, String> data, File file,
			int timeout, boolean raw) throws Exception {
		// With no file, only the data fields and the closing boundary are sent.
		if (file == null) {
			return multipart(url, headers, data, null, null, timeout, raw);
		}
		InputStream in = new FileInputStream(file);
		// The stream is closed here after the request ends, even when it fails.
		try {
			return multipart(url, headers, data, file.getName(), in, timeout, raw);
		} finally {
			in.close();
		}
	}

	// file service
	// -------------------------------------------------------------------------
	/**
	 * @return the lower-case MD5 hex of the remote file, null when it does not exist
	 */
	public String getRemoteFileStamp(String address, String fileService, String remotePath, int timeout)
			throws Exception {
		// No cipher here, so the stamp is read as plain text; trim drops a trailing newline.
		byte[] bytes = fetch(address, fileService, "stamp", remotePath, null, timeout, false);
		return (bytes == null) ? null : new String(bytes, "UTF-8").trim();
	}

	/**
	 * @return the content of the remote file, null when it does not exist
	 */
	public byte[] getRemoteFileContent(String address, String fileService, String remotePath, String scale,
			int timeout) throws Exception {
		return fetch(address, fileService, "download", remotePath, scale, timeout, true);
	}

	/**
	 * @return {path, exists, type: "file"|"directory", size, lastModified}
	 */
	public JSONObject resolvePath(String address, String fileService, String remotePath, String scale, int timeout)
			throws Exception {
		byte[] bytes = fetch(address, fileService, "resolve", remotePath, scale, timeout, false);
		// A missing path (404) gives an empty JSONObject.
		return (bytes == null) ? new JSONObject() : new JSONObject(new String(bytes, "UTF-8"));
	}

	/**
	 * Lines: the directory path, then one per entry: type ("-" file, "d" directory), size, lastModified, name.
	 */
	public String[] listRemoteFile(String address, String fileService, String remotePath, String scale, int timeout)
			throws Exception {
		// lines() turns a 404 (null) into an empty array.
		return lines(fetch(address, fileService, "list", remotePath, scale, timeout, false));
	}

	/**
	 * Lines: the requested path, then one per file: name (relative to the path), md5, size.
	 */
	public String[] listRemoteFileStamps(String address, String fileService, String remotePath, String scale,
			int timeout) throws Exception {
		return lines(fetch(address, fileService, "listStamps", remotePath, scale, timeout, false));
	}

	/**
	 * Writes into saveFile + ".download" and renames it only on success, so a failed transfer
	 * leaves saveFile as it was and deletes the temp file.
	 */
	public boolean download(String address, String fileService, String remotePath, File saveFile, int timeout,
			boolean thumbnail) throws Exception {
		mkParent(saveFile);
		File tmp = new File(saveFile.getPath() + ".download");
		boolean res;
		OutputStream out = new FileOutputStream(tmp);
		try {
			res = download(address, fileService, remotePath, out, timeout, thumbnail);
		} finally {
			// Closed before replace, so all bytes are written when the file is renamed.
			out.close();
		}
		if (!res) {
			tmp.delete();
			return false;
		}
		return replace(tmp, saveFile);
	}

	public boolean download(String address, String fileService, String remotePath, OutputStream out, int timeout,
			boolean thumbnail) throws Exception {
		String service = serviceName(fileService);
		ICipher cipher = FileServiceCipher.getInstance().get(service);
		String url = serviceUrl(address, service, "download", remotePath, thumbnail ? "&thumbnail=true" : "");
		// With a cipher the Encrypt header is sent, and decrypt() buffers the whole body before
		// decrypting it.
		HttpURLConnection conn = openService(url, "GET", null, cipher, timeout);

		int code = conn.getResponseCode();
		keepSession(conn);
		if (code != 200) {
			logger.warn("download " + remotePath + " failed: " + reason(conn, code));
			return false;
		}
		InputStream in = conn.getInputStream();
		try {
			decrypt(in, out, cipher);
		} finally {
			in.close();
		}
		out.flush();
		return true;
	}

	public boolean upload(String address, String fileService, String remoteSavePath, String remoteFileName,
			InputStream in, int timeout) throws Exception {
		String service = serviceName(fileService);
		ICipher cipher = FileServiceCipher.getInstance().get(service);
		// Both the file name and the path are URL-encoded as UTF-8.
		String url = serviceUrl(address, service, "upload", remoteSavePath, "&name=" + encode(remoteFileName));
		HttpURLConnection conn = openService(url, "POST", null, cipher, timeout);
		conn.setRequestProperty("Content-Type", "application/octet-stream");

		// Without a cipher the stream goes out in BUFFER_SIZE chunks and is never held whole. With
		// one, the whole input is read, encrypted and sent with a fixed length, so memory grows
		// with the file.
		if (cipher == null) {
			conn.setChunkedStreamingMode(BUFFER_SIZE);
			OutputStream out = conn.getOutputStream();
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} else {
			write(conn, cipher.encrypt(readAll(in)));
		}
		return finish(conn, "upload " + remoteFileName);
	}

	/**
	 * Uploads in pages of pageSize bytes, continuing from what the server holds already.
	 */
	public boolean breakpointUpload(String address, String fileService, String remoteSavePath, String remoteFileName,
			File uploadFile, int timeout, int pageSize, IProcess process) throws Exception {
		String service = serviceName(fileService);
		ICipher cipher = FileServiceCipher.getInstance().get(service);
		if (remoteFileName == null || remoteFileName.length() == 0) {
			remoteFileName = uploadFile.getName();
		}
		if (pageSize <= 0) {
			pageSize = PAGE_SIZE;
		}
		long total = uploadFile.length();
		// name and total go with the offset query and with every page, e.g.
		// "&name=a.txt&total=1048576".
		String query = "&name=" + encode(remoteFileName) + "&total=" + total;

		byte[] state = fetch(address, service, "uploadOffset", remoteSavePath, null, timeout, false, query);
		// The server's offset is where uploading resumes; a 404 gives null and so starts at 0.
		long offset = (state == null) ? 0 : Long.parseLong(new String(state, "UTF-8").trim());
		Progress progress = new Progress(process, remoteFileName);
		// Counts what the server already holds as done.
		progress.to(offset, total);

		RandomAccessFile file = new RandomAccessFile(uploadFile, "r");
		try {
			// do-while: at least one request is sent, so an empty file (total 0) still posts one
			// empty page at offset 0.
			do {
				// Example: total 1,200,000 and pageSize 524288 give pages at 0, 524288 and
				// 1048576, the last of 151424 bytes.
				int len = (int) Math.min(pageSize, total - offset);
				byte[] page = new byte[len];
				file.seek(offset);
				file.readFully(page);
				// Each page is encrypted separately; offset and total count plain file bytes, not
				// encrypted ones.
				if (cipher != null) {
					page = cipher.encrypt(page);
				}
				String url = serviceUrl(address, service, "bpUpload", remoteSavePath, query + "&offset=" + offset);
				HttpURLConnection conn = openService(url, "POST", null, cipher, timeout);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				write(conn, page);
				// A failed page stops the upload; a new call asks the server for its offset again.
				if (!finish(conn, "upload " + remoteFileName + " at " + offset)) {
					return false;
				}
				offset += len;
				progress.to(offset, total);
			} while (offset < total);
		} finally {
			file.close();
		}
		progress.end();
		return true;
	}

	/**
	 * Downloads in pages of pageSize bytes into saveFile + ".tmp" (resumed when it exists), then renames it.
	 */
	public boolean breakpointDownload(String address, String fileService, String remotePath, File saveFile,
			int timeout, int pageSize, IProcess process) throws Exception {
		String service = serviceName(fileService);
		ICipher cipher = FileServiceCipher.getInstance().get(service);
		if (pageSize <= 0) {
			pageSize = PAGE_SIZE;
		}
		mkParent(saveFile);
		// The .tmp file outlives failed calls, and its length is the resume point.
		File tmp = new File(saveFile.getPath() + ".tmp");
		long offset = tmp.isFile() ? tmp.length() : 0;
		String url = serviceUrl(address, service, "download", remotePath, "");
		Progress progress = new Progress(process, saveFile.getName());

		while (true) {
			HttpURLConnection conn = openService(url, "GET", null, cipher, timeout);
			// The Range end is inclusive: offset 0 with pageSize 524288 asks for bytes=0-524287.
			conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + pageSize - 1));
			int code = conn.getResponseCode();
			keepSession(conn);

			if (code == 416) {
				// nothing more from offset: complete, or a stale partial file
				long total = totalOf(conn);
				readBody(conn, code);
				// If offset already equals the total, the file is complete. For a zero-length
				// remote file an empty .tmp is created so the rename has a source.
				if (total == offset) {
					if (!tmp.exists()) {
						new FileOutputStream(tmp).close();
					}
					break;
				}
				// A 416 at offset 0 with a different total is not fixed by restarting, so the call
				// gives up.
				if (offset == 0) {
					return false;
				}
				// Otherwise the partial file does not match the remote one: discard it and start
				// again from 0.
				tmp.delete();
				offset = 0;
				continue;
			}
			// A plain 200 is rejected too, because the loop depends on Content-Range.
			if (code != 206) {
				logger.warn("download " + remotePath + " failed: " + reason(conn, code));
				return false;
			}

			long total = totalOf(conn);
			String range = conn.getHeaderField("Content-Range");
			// range is non-null here because totalOf required it. A range other than the one asked
			// for would corrupt the file if appended.
			if (!range.startsWith("bytes " + offset + "-")) {
				throw new IOException("unexpected range " + range + " at " + offset);
			}
			progress.to(offset, total);

			byte[] page;
			InputStream in = conn.getInputStream();
			try {
				page = readAll(in);
			} finally {
				in.close();
			}
			if (cipher != null) {
				// Each page is decrypted separately, like the per-page encryption on upload.
				page = cipher.decrypt(page);
			}
			OutputStream out = new FileOutputStream(tmp, true);
			try {
				out.write(page);
			} finally {
				out.close();
			}
			// An empty page would never advance offset, so it aborts instead of looping forever.
			if (page.length == 0) {
				throw new IOException("empty page at " + offset);
			}
			offset += page.length;
			progress.to(offset, total);
			// Example: total 1,000,000 with pageSize 524288 ends after a page of 524288 bytes and
			// one of 475712, when offset reaches 1,000,000.
			if (offset >= total) {
				break;
			}
		}

		// Renamed only when complete; if the rename fails, .tmp stays for the next attempt.
		if (!replace(tmp, saveFile)) {
			return false;
		}
		progress.end();
		return true;
	}

	/**
	 * Downloads remotePaths (relative to remoteDirectory, or starting with it) as one zip and unzips it into
	 * saveDir so each file lands at its path relative to remoteDirectory (unzip false: saveDir/&lt;dir name&gt;.zip).
	 */
	public boolean batchDownload(String address, String fileService, String remoteDirectory, String[] remotePaths,
			File saveDir, boolean unzip, int timeout) throws Exception {
		String service = serviceName(fileService);
		ICipher cipher = FileServiceCipher.getInstance().get(service);
		// Example: "/docs/" and "docs\" both give "docs".
		String dir = trim(remoteDirectory);

		StringBuilder list = new StringBuilder();
		for (String path : remotePaths) {
			String rel = trim(path);
			// Example: dir "docs" turns path "/docs/a/b.txt" into "a/b.txt", while "c.txt" stays
			// as it is; one path per line.
			if (dir.length() > 0 && rel.startsWith(dir + "/")) {
				rel = rel.substring(dir.length() + 1);
			}
			list.append(rel).append('\n');
		}

		// The directory goes as the path query, and the relative list as the POST body.
		String url = serviceUrl(address, service, "batch", remoteDirectory, "");
		HttpURLConnection conn = openService(url, "POST", null, cipher, timeout);
		conn.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
		write(conn, list.toString().getBytes("UTF-8"));

		int code = conn.getResponseCode();
		keepSession(conn);
		if (code != 200) {
			logger.warn("batch download " + remoteDirectory + " failed: " + reason(conn, code));
			return false;
		}

		// Created in both cases, since unzipping writes into it.
		saveDir.mkdirs();
		File zip;
		if (unzip) {
			// The temporary zip lives outside saveDir and is deleted in the finally below, whether
			// or not unzipping works.
			zip = File.createTempFile("fox-batch", ".zip");
		} else {
			// Example: dir "a/b" gives b.zip, "docs" gives docs.zip, and an empty dir gives
			// batch.zip.
			String name = dir.substring(dir.lastIndexOf('/') + 1);
			zip = new File(saveDir, ((name.length() == 0) ? "batch" : name) + ".zip");
		}
		try {
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(zip);
			try {
				// With a cipher the whole zip is held in memory to be decrypted.
				decrypt(in, out, cipher);
			} finally {
				out.close();
				in.close();
			}
			if (unzip) {
				GZIPUtil.unzipFile(zip, saveDir, "UTF-8");
			}
		} finally {
			if (unzip) {
				zip.delete();
			}
		}
		return true;
	}

	// helpers
	// -------------------------------------------------------------------------
	private HttpURLConnection open(String url, String method, Map<String, String> headers, int timeout, boolean raw)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A timeout <= 0 uses the global default; the same value bounds both connecting and
		// reading.
		int time = (timeout > 0) ? timeout : GlobalConstant.TIMEOUT;
		conn.setConnectTimeout(time);
		conn.setReadTimeout(time);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// Entries with a null key or value are skipped.
				if (entry.getKey() != null && entry.getValue() != null) {
					conn.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}
		}
		// raw skips the session id, and the callers with raw also skip keepSession.
		if (!raw) {
			Session session = getSession(false);
			String id = (session == null) ? null : session.getId();
			if (id != null && id.length() > 0) {
				conn.setRequestProperty(Header.SESSION, id);
			}
		}
		// Output is enabled only for POST; every body written in this class goes with a POST.
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
		}
		return conn;
	}

	private HttpURLConnection openService(String url, String method, String scale, ICipher cipher, int timeout)
			throws IOException {
		// File-service calls use raw false, so the session is sent and taken every time.
		HttpURLConnection conn = open(url, method, null, timeout, false);
		if (scale != null && scale.length() > 0) {
			conn.setRequestProperty(Header.SCALE, scale);
		}
		if (cipher != null) {
			conn.setRequestProperty(Header.ENCRYPT, "true");
		}
		return conn;
	}

	/**
	 * Null or empty maps to PUBLIC_FILE_SERVICE.
	 */
	private static String serviceName(String fileService) {
		return (fileService == null || fileService.length() == 0) ? PUBLIC_FILE_SERVICE : fileService;
	}

	private static String serviceUrl(String address, String service, String op, String path, String query)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder(address);
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
			sb.setLength(sb.length() - 1);
		}
		sb.append('/').append(trim(service));
		sb.append("?op=").append(op);
		sb.append("&path=").append(encode(path));
		sb.append(query);
		return sb.toString();
	}

	private byte[] fetch(String address, String fileService, String op, String path, String scale, int timeout,
			boolean decrypt) throws Exception {
		return fetch(address, fileService, op, path, scale, timeout, decrypt, "");
	}

	/** GET of a file-service op: the body, null on 404 */
	private byte[] fetch(String address, String fileService, String op, String path, String scale, int timeout,
			boolean decrypt, String query) throws Exception {
		String service = serviceName(fileService);
		// The cipher is used only when decrypt is asked. Only then is the Encrypt header sent, so
		// other ops get plain bodies.
		ICipher cipher = decrypt ? FileServiceCipher.getInstance().get(service) : null;
		HttpURLConnection conn = openService(serviceUrl(address, service, op, path, query), "GET", scale, cipher,
				timeout);
		int code = conn.getResponseCode();
		keepSession(conn);
		// A 404 means missing: the body is drained and null returned. Any other non-200 throws
		// with the server's reason.
		if (code == 404) {
			readBody(conn, code);
			return null;
		}
		if (code != 200) {
			throw new IOException(reason(conn, code));
		}
		byte[] body = readBody(conn, code);
		return (cipher == null) ? body : cipher.decrypt(body);
	}

	/** reads the answer of an upload: true on 200 */
	private boolean finish(HttpURLConnection conn, String what) throws IOException {
		int code = conn.getResponseCode();
		keepSession(conn);
		if (code != 200) {
			logger.warn(what + " failed: " + reason(conn, code));
			return false;
		}
		// The body is read on success too, so the response is fully consumed.
		readBody(conn, code);
		return true;
	}

	private HttpResponse response(HttpURLConnection conn, String encoding, boolean raw) throws IOException {
		// Asking for the code sends the request and waits for the answer.
		int code = conn.getResponseCode();
		if (!raw) {
			keepSession(conn);
		}
		byte[] body = readBody(conn, code);
		List<Item> headers = new ArrayList<Item>();
		for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
			// getHeaderFields lists the status line under a null key; it is skipped.
			if (entry.getKey() == null) {
				continue;
			}
			// A repeated header gives one Item per value.
			for (String value : entry.getValue()) {
				headers.add(new Item(entry.getKey(), value));
			}
		}
		return new HttpResponse(code, body, charset(conn, encoding), headers);
	}

	private HttpResponse multipart(String url, Map<String, String> headers, Map<String, String> data,
			String fileName, InputStream in, int timeout, boolean raw) throws IOException {
		// A random boundary keeps it from appearing inside the file bytes.
		String boundary = "----Fox" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = open(url, "POST", headers, timeout, raw);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Chunked, so the total length need not be known in advance.
		conn.setChunkedStreamingMode(BUFFER_SIZE);

		String charset = GlobalConstant.ENCODING;
		OutputStream out = conn.getOutputStream();
		try {
			if (data != null) {
				for (Map.Entry<String, String> entry : data.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append("\r\n");
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"\r\n\r\n");
					sb.append((entry.getValue() == null) ? "" : entry.getValue()).append("\r\n");
					out.write(sb.toString().getBytes(charset));
				}
			}
			if (in != null) {
				StringBuilder sb = new StringBuilder();
				sb.append("--").append(boundary).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName).append("\"\r\n");
				sb.append("Content-Type: application/octet-stream\r\n\r\n");
				out.write(sb.toString().getBytes(charset));
				copy(in, out);
				// The CRLF ends the file part before the closing boundary.
				out.write("\r\n".getBytes(charset));
			}
			// The closing boundary ends with "--", as multipart/form-data requires.
			out.write(("--" + boundary + "--\r\n").getBytes(charset));
		} finally {
			out.close();
		}
		return response(conn, charset, raw);
	}

	private static void write(HttpURLConnection conn, byte[] body) throws IOException {
		// Sets Content-Length and sends the body without buffering; it must be called before
		// getOutputStream.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static byte[] readBody(HttpURLConnection conn, int code) throws IOException {
		// getInputStream throws for 4xx/5xx, so those bodies come from getErrorStream. That stream
		// can be null, and then an empty array is returned.
		InputStream in = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
		if (in == null) {
			return new byte[0];
		}
		try {
			return readAll(in);
		} finally {
			in.close();
		}
	}

	/** the server's reason of a failed answer */
	private static String reason(HttpURLConnection conn, int code) throws IOException {
		byte[] body = readBody(conn, code);
		// The body is decoded with the response's charset, falling back to the global default.
		return reason(new String(body, charset(conn, null)), code);
	}

	private static String reason(String text, int code) {
		// A blank body gives, e.g., "HTTP 404".
		if (text == null || text.trim().length() == 0) {
			return "HTTP " + code;
		}
		return Reason.parser(text);
	}

	private static String charset(HttpURLConnection conn, String encoding) {
		String type = conn.getContentType();
		if (type != null) {
			// Example: "text/html; charset=\"UTF-8\"; q=1" gives UTF-8; 8 is the length of
			// "charset=".
			int index = type.toLowerCase().indexOf("charset=");
			if (index != -1) {
				String charset = type.substring(index + 8);
				int end = charset.indexOf(';');
				if (end != -1) {
					charset = charset.substring(0, end);
				}
				charset = charset.replace("\"", "").trim();
				if (charset.length() > 0) {
					return charset;
				}
			}
		}
		// No charset in the answer: the caller's encoding, and then the global default.
		return (encoding == null) ? GlobalConstant.ENCODING : encoding;
	}

	/** total size from "Content-Range: bytes a-b/total" or "bytes *&#47;total" */
	private static long totalOf(HttpURLConnection conn) throws IOException {
		String range = conn.getHeaderField("Content-Range");
		int index = (range == null) ? -1 : range.lastIndexOf('/');
		if (index == -1) {
			throw new IOException("missing Content-Range");
		}
		return Long.parseLong(range.substring(index + 1).trim());
	}

	private static boolean contains(Map<String, String> headers, String name) {
		// Case-insensitive, as header names are.
		if (headers != null) {
			for (String key : headers.keySet()) {
				if (name.equalsIgnoreCase(key)) {
					return true;
				}
			}
		}
		return false;
	}

	private static String formEncode(Map<String, String> data, String encoding) throws UnsupportedEncodingException {
		// Example: {a:"x y", b:null} gives "a=x+y&b=", in the map's iteration order; a null map
		// gives "".
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), encoding)).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue(), encoding));
				}
			}
		}
		return sb.toString();
	}

	private static String encode(String s) throws UnsupportedEncodingException {
		// null is encoded as "".
		return URLEncoder.encode((s == null) ? "" : s, "UTF-8");
	}

	/** path without leading/trailing '/' */
	private static String trim(String path) {
		if (path == null) {
			return "";
		}
		// Backslashes count as '/': "\a\b\" gives "a/b".
		String s = path.replace('\\', '/');
		int start = 0;
		int end = s.length();
		while (start < end && s.charAt(start) == '/') {
			start++;
		}
		while (end > start && s.charAt(end - 1) == '/') {
			end--;
		}
		return s.substring(start, end);
	}

	private static String[] lines(byte[] bytes) throws UnsupportedEncodingException {
		// Splits on \n and removes \r, so CRLF works too. Empty lines are dropped, and null gives
		// an empty array.
		List<String> list = new ArrayList<String>();
		if (bytes != null) {
			for (String line : new String(bytes, "UTF-8").split("\n")) {
				line = line.replace("\r", "");
				if (line.length() > 0) {
					list.add(line);
				}
			}
		}
		return list.toArray(new String[0]);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Neither stream is closed; callers close them.
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/** copies a response body, decrypting it with the service's cipher when there is one */
	private static void decrypt(InputStream in, OutputStream out, ICipher cipher) throws Exception {
		// With a cipher the whole body is buffered, because it is decrypted in one call.
		if (cipher == null) {
			copy(in, out);
		} else {
			out.write(cipher.decrypt(readAll(in)));
		}
	}

	private static void mkParent(File file) {
		// Absolute first, so a bare name like "x.txt" still has a parent to check.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
	}

	private static boolean replace(File tmp, File target) {
		// The existing target is deleted first, since File.renameTo may fail onto an existing file
		// on some platforms. A target that can't be deleted leaves tmp in place.
		if (target.exists() && !target.delete()) {
			logger.warn("can not replace " + target);
			return false;
		}
		return tmp.renameTo(target);
	}

	/**
	 * Progress of a paged transfer as increments of a 0..100 total.
	 */
	private static class Progress {
		private IProcess process;
		private String name;
		/**
		 * Total already reported to process, 0..100.
		 */
		private double sum = 0;

		Progress(IProcess process, String name) {
			this.process = process;
			this.name = name;
		}

		void to(long done, long total) {
			// Example: 262144 of 1048576 gives 25.0. Total 0 gives 0, so an empty transfer is
			// reported only by end().
			double rate = (total <= 0) ? 0 : done * 100.0 / total;
			report(Math.min(rate, 100.0));
		}

		void end() {
			report(100.0);
		}

		private void report(double rate) {
			// IProcess gets increments, so only the rise over sum is sent. A null process or a
			// rate not above sum is ignored, so resumed or repeated points aren't counted twice.
			if (process != null && rate > sum) {
				process.work(name, rate - sum);
				sum = rate;
			}
		}
	}
}
