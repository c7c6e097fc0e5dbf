/*
 * Drives HttpClient, proxied as the main app, against a FoxServer started on a free port before
 * each test. It covers plain requests with recording, error reasons, uploads and downloads in
 * their plain, breakpoint, direct and batch forms, the polling message service, and the session id
 * header. Most calls are checked two ways: the returned value parsed as JSON, or, after call(http,
 * true), the result collected in a Calls object that the test awaits; call(http, false) switches
 * back to returned values. Local files live in the app workspace through ws(), server files under
 * the temporary served folder, so assertions compare the two sides byte for byte.
 */
package fox.core.comm;

import android.os.Looper;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.core.comm.http.HttpRequester;
import fox.core.plugins.comm.HttpClient;
import fox.core.plugins.comm.SessionProxy;
import fox.core.resource.FileAccessor;
import fox.core.resource.FileUtils;
import fox.core.util.MD5Util;
import fox.ninetales.engine.FXAppType;
import fox.server.FoxServer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HttpClient and the session id against the server stand-in. */
public class HttpClientTest extends FoxTestBase {
	/**
	 * Params that only turn off the cover, for calls whose test is about something else.
	 */
	private static final String NO_COVER = "{\"cover\":false}";

	private FoxServer server;
	private File served;
	private String address;
	private HttpClient http;

	@Before
	public void startServer() throws Exception {
		served = Files.createTempDirectory("fox-served").toFile();
		server = new FoxServer(served);
		server.start(0, -1);
		address = "http://127.0.0.1:" + server.getHttpPort();
		// A fresh client for each test, proxied as the main app.
		http = proxy(HttpClient.class, FXAppType.MAIN_APP);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void requestSendsFormOrRawBodyAndRecords() throws Exception {
		// Recording is turned on so the request and the response are written to the recorder
		// folder checked below.
		setting("recorder", "enabled", "true");
		// The nanoTime part becomes the tag that picks out this request's recorder files from
		// those of other runs.
		String url = address + "/rec" + System.nanoTime();
		String params = "{\"cover\":false,\"recorderModel\":true}";
		// The body JSON is sent as a form, so the echo shows "x y" decoded back with its space;
		// the echo gives header names with only the first letter upper case, so X-Test is read
		// back as X-test.
		JSONObject res = new JSONObject(http.request(url, "{\"a\":\"1\",\"b\":\"x y\"}", "{\"X-Test\":\"t\"}", params));
		assertEquals(ICallback.SUCCESS, res.getInt("code"));
		JSONObject echo = new JSONObject(res.getString("data"));
		assertEquals("x y", echo.getJSONObject("form").getString("b"));
		assertEquals("t", echo.getJSONObject("headers").getString("X-test"));
		assertTrue(res.getString("Content-type").startsWith("application/json"));

		// The tag is the last path segment of the URL, for example "rec123" for address +
		// "/rec123".
		String tag = url.substring(url.lastIndexOf('/') + 1);
		File dir = new File(FileUtils.get().getLocalExtCacheRoot(), "recorder");
		File[] request = dir.listFiles((d, n) -> n.endsWith(tag + "_request.txt"));
		File[] response = dir.listFiles((d, n) -> n.endsWith(tag + "_response.txt"));
		assertEquals(1, request.length);
		assertEquals(1, response.length);
		assertTrue(text(request[0]).contains("x y"));
		assertEquals(res.getString("data"), new JSONObject(text(response[0])).getString("data"));

		// With processData false the JSON goes out as the raw body, and the echo shows it
		// unchanged with the given content type.
		Calls calls = call(http, true);
		http.request(address + "/raw", "{\"k\":[1,2]}", "{\"Content-Type\":\"application/json\"}",
				"{\"cover\":false,\"processData\":false}");
		JSONObject echo2 = new JSONObject(calls.await().getString("data"));
		assertEquals("{\"k\":[1,2]}", echo2.getString("body"));
		assertEquals("application/json", echo2.getJSONObject("headers").getString("Content-type"));
	}

	@Test
	public void requestErrorsAnswerTheServersReason() throws Exception {
		// The /error/403/... path makes the server answer with status 403 and that reason; the
		// test expects the decoded reason "Not yours" as the message.
		JSONObject res = new JSONObject(http.request(address + "/error/403/Not%20yours", "{}", "{}", NO_COVER));
		assertEquals(ICallback.ERROR, res.getInt("code"));
		assertEquals("Not yours", res.getString("message"));

		Calls calls = call(http, true);
		// Nothing listens on closedAddress, so the connection is refused and the callback gets an
		// ERROR naming that.
		http.request(closedAddress() + "/x", "{}", "{}", NO_COVER);
		JSONObject err = calls.await();
		assertEquals(ICallback.ERROR, err.getInt("code"));
		assertTrue(err.getString("message"), err.getString("message").contains("refused"));
	}

	@Test
	public void uploadThenDownloadSkipsAnUnchangedFile() throws Exception {
		byte[] bytes = write("up/a.txt", "hello fox".getBytes(StandardCharsets.UTF_8));
		write("up/dir/one.txt", "1".getBytes(StandardCharsets.UTF_8));
		write("up/dir/sub/two.txt", "2".getBytes(StandardCharsets.UTF_8));

		// upload returns a JSONObject, while request returns a JSON string that is parsed here.
		JSONObject res = (JSONObject) http.upload(address, "store", "", "up/a.txt", NO_COVER);
		assertEquals(res.toString(), ICallback.SUCCESS, res.getInt("code"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(served, "store/a.txt").toPath()));

		Calls calls = call(http, true);
		// A directory uploaded under a .zip name arrives zipped, with entries that keep the
		// directory name in front, such as dir/sub/two.txt.
		http.upload(address, "store", "dir.zip", "up/dir", NO_COVER);
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
		try (ZipFile zip = new ZipFile(new File(served, "store/dir.zip"))) {
			assertNotNull(zip.getEntry("dir/one.txt"));
			assertNotNull(zip.getEntry("dir/sub/two.txt"));
		}
		call(http, false);
		res = new JSONObject(http.download(address, "store/a.txt", "down/a.txt", NO_COVER));
		assertEquals(ICallback.SUCCESS, res.getInt("code"));
		assertArrayEquals(bytes, Files.readAllBytes(ws("down/a.txt").toPath()));

		// The odd stamp still reads 1000000 after the second download, which shows an unchanged
		// remote file is not written again.
		ws("down/a.txt").setLastModified(1000000L);
		calls = call(http, true);
		http.download(address, "store/a.txt", "down/a.txt", NO_COVER);
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
		assertEquals(1000000L, ws("down/a.txt").lastModified());

		call(http, false);
		// Changing the server file makes the copy stale, so the next download rewrites it.
		Files.write(new File(served, "store/a.txt").toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		http.download(address, "store/a.txt", "down/a.txt", NO_COVER);
		assertEquals("changed", text(ws("down/a.txt")));
	}

	@Test
	public void fileServiceErrorPaths() throws Exception {
		JSONObject res = (JSONObject) http.upload(address, "store", "", "up/none.txt", NO_COVER);
		assertEquals(ICallback.ERROR, res.getInt("code"));
		// The message for a missing local file names the full workspace path.
		assertEquals("file[" + ws("up/none.txt").getAbsolutePath() + "] not exist", res.getString("message"));

		// Plain, breakpoint and batch downloads each report "fail" when the remote file is
		// missing.
		res = new JSONObject(http.download(address, "store/none.txt", "down/none.txt", NO_COVER));
		assertEquals("fail", res.getString("message"));
		res = new JSONObject(http.breakpointDownload(address, "store/none.txt", "down/none2.txt", "100", NO_COVER));
		assertEquals("fail", res.getString("message"));
		res = new JSONObject(http.batchDownload(address, "store", "[\"none.txt\"]", "down/b", NO_COVER));
		assertEquals("fail", res.getString("message"));

		write("up/b.txt", new byte[] { 1 });
		res = (JSONObject) http.upload(closedAddress(), "store", "", "up/b.txt", NO_COVER);
		assertEquals(ICallback.ERROR, res.getInt("code"));
		assertTrue(res.getString("message").contains("refused"));
	}

	@Test
	public void breakpointUploadAndDownloadReportProgress() throws Exception {
		// 3500 bytes sent in blocks of 1000 give enough progress reports for assertRisingTo100;
		// the fixed seed 7 gives the same bytes on every run.
		byte[] bytes = new byte[3500];
		new Random(7).nextBytes(bytes);
		write("bp/big.bin", bytes);

		Calls calls = call(http, true);
		http.breakpointUpload(address, "bp", "big.bin", "bp/big.bin", "1000", NO_COVER);
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(served, "bp/big.bin").toPath()));
		assertRisingTo100(calls.progress);

		// resumes from a partial copy
		write("got/big.bin.tmp", Arrays.copyOf(bytes, 1500));
		calls = call(http, true);
		http.breakpointDownload(address, "bp/big.bin", "got/big.bin", "1000", NO_COVER);
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
		assertArrayEquals(bytes, Files.readAllBytes(ws("got/big.bin").toPath()));
		assertRisingTo100(calls.progress);
		assertEquals(1500 * 100.0 / 3500, ((JSONObject) calls.progress.get(0)).getDouble("data"), 0.01);
	}

	@Test
	public void directUploadAndDownloadAtAFullUrl() throws Exception {
		// The server keeps a direct upload under uploads/ and echoes the form fields and headers
		// it received.
		byte[] bytes = write("up/d.txt", "direct".getBytes(StandardCharsets.UTF_8));
		JSONObject res = new JSONObject(http.directUpload(address + "/any", "up/d.txt", NO_COVER,
				"{\"X-Up\":\"h\"}", "{\"f\":\"1\"}"));
		assertEquals(ICallback.SUCCESS, res.getInt("code"));
		JSONObject echo = new JSONObject(res.getString("data"));
		assertEquals("1", echo.getJSONObject("form").getString("f"));
		assertEquals("h", echo.getJSONObject("headers").getString("X-up"));
		assertArrayEquals(bytes, Files.readAllBytes(new File(served, "uploads/d.txt").toPath()));

		Calls calls = call(http, true);
		// With method GET in the params the file comes as is; the call below has no method and the
		// echo shows a POST.
		http.directDownload(address + "/uploads/d.txt", "dd/get.txt", "{\"cover\":false,\"method\":\"GET\"}", "{}", "{}");
		assertEquals(ICallback.SUCCESS, calls.await().getInt("code"));
		assertArrayEquals(bytes, Files.readAllBytes(ws("dd/get.txt").toPath()));

		call(http, false);
		res = new JSONObject(http.directDownload(address + "/post", "dd/post.json", NO_COVER, "{\"X-D\":\"2\"}",
				"{\"q\":\"v w\"}"));
		assertEquals(ICallback.SUCCESS, res.getInt("code"));
		echo = new JSONObject(text(ws("dd/post.json")));
		assertEquals("POST", echo.getString("method"));
		assertEquals("v w", echo.getJSONObject("form").getString("q"));
		assertEquals("2", echo.getJSONObject("headers").getString("X-d"));

		// A server error on a direct download is reported as "fail".
		res = new JSONObject(http.directDownload(address + "/error/500", "dd/err.txt", NO_COVER, "{}", "{}"));
		assertEquals("fail", res.getString("message"));
	}

	@Test
	public void batchDownloadSkipsFilesWithTheRemoteStamp() throws Exception {
		String[] names = { "x.txt", "sub/y.txt", "z.txt" };
		for (String name : names) {
			File file = new File(served, "batch/" + name);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		// z.txt already exists locally with the remote contents; its stamp staying at 1000000
		// shows the batch skipped it while fetching the other two.
		write("bd/z.txt", "z.txt".getBytes(StandardCharsets.UTF_8));
		ws("bd/z.txt").setLastModified(1000000L);

		JSONObject res = new JSONObject(http.batchDownload(address, "batch", "[\"x.txt\",\"sub/y.txt\",\"z.txt\"]", "bd", NO_COVER));
		assertEquals(ICallback.SUCCESS, res.getInt("code"));
		assertEquals("x.txt", text(ws("bd/x.txt")));
		assertEquals("sub/y.txt", text(ws("bd/sub/y.txt")));
		assertEquals(1000000L, ws("bd/z.txt").lastModified());

		// the stamps come from the file service given in the params (here the only one that has the file)
		HttpServer mine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler answers with the MD5 text of the same contents as the local z.txt, so the
		// copy counts as unchanged.
		byte[] md5 = MD5Util.digestMD5("z.txt".getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		mine.createContext("/mine/fileService", ex -> {
			ex.sendResponseHeaders(200, md5.length);
			ex.getResponseBody().write(md5);
			ex.close();
		});
		mine.start();
		try {
			res = new JSONObject(http.batchDownload("http://127.0.0.1:" + mine.getAddress().getPort(), "batch", "[\"z.txt\"]",
					"bd", "{\"cover\":false,\"fileService\":\"mine/fileService\"}"));
			assertEquals(res.toString(), ICallback.SUCCESS, res.getInt("code"));
		} finally {
			mine.stop(0);
		}

		// as UpdateTask passes them: with the directory in front
		File dir = ws("bd2");
		// Here each name carries the "batch/" prefix, and the files still land in dir without it.
		assertTrue(HttpRequester.getDefault().batchDownload(address, null, "batch",
				new String[] { "batch/x.txt", "batch/sub/y.txt" }, dir, true, -1));
		assertEquals("x.txt", text(new File(dir, "x.txt")));
		assertEquals("sub/y.txt", text(new File(dir, "sub/y.txt")));
	}

	@Test
	public void messageServicePollsDeliversAndDisconnects() throws Exception {
		// Registered with a 200 ms interval; the first progress report is an #info message whose
		// content is the service id.
		Calls calls = call(http, true);
		String name = "news" + System.nanoTime();
		http.registerMessageService(address + "/message", name, 200);
		JSONObject info = awaitProgress(calls, 1);
		String id = info.getJSONObject("data").getString("content");
		assertEquals("#info", info.getJSONObject("data").getString("msgType"));
		assertEquals(id, http.getMessageServiceId(name));

		// A message posted by id reaches the client as the second progress report.
		assertEquals(200, post("/message/post?id=" + id, "{\"msgType\":\"notice\",\"content\":\"hello\"}"));
		JSONObject msg = awaitProgress(calls, 2).getJSONObject("data");
		assertEquals("notice", msg.getString("msgType"));
		assertEquals("hello", msg.getString("content"));

		// After unregistering the id reads empty; once more than one poll interval has passed,
		// posting by name gets 404 and no third report has come in.
		http.unRegisterMessageService(name);
		assertEquals("", http.getMessageServiceId(name));
		Thread.sleep(300);
		assertEquals(404, post("/message/post?name=" + name, "{}"));
		assertEquals(2, calls.progress.size());
	}

	@Test
	public void sessionIdTravelsBothWays() throws Exception {
		// An H5 app session; remove() clears any id so the server gives a new one.
		SessionProxy session = proxy(SessionProxy.class, FXAppType.H5_APP);
		HttpClient h5 = proxy(HttpClient.class, FXAppType.H5_APP);
		session.remove();
		JSONObject res = new JSONObject(h5.request(address + "/s", "{}", "{}", NO_COVER));
		// The id comes back as a Fox-session field of the result, the session keeps it, and the
		// next request sends it as a header.
		String given = res.getString("Fox-session");
		assertEquals(given, session.getId());
		res = new JSONObject(h5.request(address + "/s", "{}", "{}", NO_COVER));
		assertEquals(given, new JSONObject(res.getString("data")).getJSONObject("headers").getString("Fox-session"));

		// An id set on the app replaces the one the server gave and is the one sent from then on.
		session.setId("mine-" + System.nanoTime());
		res = new JSONObject(h5.request(address + "/s", "{}", "{}", NO_COVER));
		assertEquals(session.getId(), new JSONObject(res.getString("data")).getJSONObject("headers").getString("Fox-session"));
		assertNotEquals(given, session.getId());
	}

	// helpers
	// -------------------------------------------------------------------------
	private File ws(String path) {
		// Resolves a path inside APP's workspace.
		return FileAccessor.get(APP).getWorkspaceFile(path);
	}

	private byte[] write(String path, byte[] bytes) throws Exception {
		File file = ws(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return bytes;
	}

	private static String text(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Binds a free port and closes it on return, so the address points at a port with nothing
	 * listening.
	 */
	private static String closedAddress() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	/**
	 * Posts JSON straight to the server, outside HttpClient, and returns the HTTP status.
	 */
	private int post(String path, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(address + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return conn.getResponseCode();
	}

	/**
	 * Polls for up to 10 seconds, idling the main looper each pass so callbacks posted there run;
	 * count is 1-based, so 2 returns the second report.
	 */
	private static JSONObject awaitProgress(Calls calls, int count) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (calls) {
				if (calls.progress.size() >= count) {
					return (JSONObject) calls.progress.get(count - 1);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no process callback " + count);
	}

	/**
	 * Needs at least three reports that never go down and end at 100 within 0.001.
	 */
	private static void assertRisingTo100(List<Object> progress) throws Exception {
		List<Double> sums = new ArrayList<>();
		for (Object p : progress) {
			sums.add(((JSONObject) p).getDouble("data"));
		}
		assertTrue(sums.toString(), sums.size() >= 3);
		for (int i = 1; i < sums.size(); i++) {
			assertTrue(sums.toString(), sums.get(i) >= sums.get(i - 1));
		}
		assertEquals(100.0, sums.get(sums.size() - 1), 0.001);
	}
}
