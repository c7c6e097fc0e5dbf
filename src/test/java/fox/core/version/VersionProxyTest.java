/*
 * Runs VersionProxy against a FoxServer rooted in a temporary folder. setUp starts the server,
 * points the version settings at it and creates the proxy as the main app. checkVersion and
 * updateVersion answer asynchronously: call(proxy, true) returns Calls, whose await gives the
 * result and which records status and progress messages. The static helpers are shared with
 * VersionReadyTest.
 */
package fox.core.version;

import com.sun.net.httpserver.HttpServer;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.core.plugins.version.VersionProxy;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileUtils;
import fox.ninetales.FXPluginResult;
import fox.ninetales.engine.FXAppType;
import fox.server.FoxServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class VersionProxyTest extends FoxTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FoxServer server;
	private VersionProxy proxy;

	/** UpdateTaskParser reads these once per JVM: small sizes keep the releases small */
	static void unitSettings(String address) {
		ConfigPreference pref = ConfigPreference.getInstance();
		// With largeFileSize 100, the 300-byte z.bin is above the limit while each other release
		// file is below it.
		pref.putString("version", "largeFileSize", "100");
		pref.putString("version", "downloadUnitCount", "3");
		pref.putString("version", "downloadUnitSize", "100000");
		pref.putString("version", "address", address);
		// flush persists the values, and the reset makes VersionAddress read the new address.
		pref.flush();
		VersionAddress.getInstance().reset();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static String closedAddress() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// The port was free when bound and is closed at once, so connections to it are refused
		// unless something else takes it.
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	@Before
	public void setUp() throws Exception {
		server = new FoxServer(tmp.newFolder("server"));
		server.start(0, -1);
		unitSettings("http://127.0.0.1:" + server.getHttpPort());
		proxy = proxy(VersionProxy.class, FXAppType.MAIN_APP);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void checkThenUpdateDownloadsTheChangesAndDeletesWhatTheServerDropped() throws Exception {
		// release: small files in a batch, one left over before the large last file z.bin
		File release = new File(server.getFolder(), "apps/demo");
		// 30 copies of a 10-character string give 300 bytes.
		String big = String.join("", Collections.nCopies(30, "0123456789"));
		String[][] files = { { "version.json", "2.0" }, { "index.html", "<html>new</html>" }, { "js/a.js", "var a;" },
				{ "js/b.js", "var b;" }, { "style.css", "p{}" }, { "z.bin", big } };
		long size = 0;
		for (String[] f : files) {
			write(new File(release, f[0]), f[1]);
			// All contents are ASCII, so length equals byte count: 3+16+6+6+3+300 = 334.
			size += f[1].length();
		}
		File local = FileUtils.get().getRootFile("apps/demo");
		// index.html differs from the release and must be overwritten. old.js is absent upstream
		// and must be deleted. workspace/keep.txt must survive the update.
		write(new File(local, "index.html"), "old");
		write(new File(local, "old.js"), "stale");
		write(new File(local, "workspace/keep.txt"), "mine");

		Calls check = call(proxy, true);
		proxy.checkVersion("demo", "");
		JSONObject data = check.await().getJSONObject("data");
		assertTrue(data.getBoolean("needUpdate"));
		// All six files count, including index.html, whose local content is stale.
		assertEquals(6, data.getInt("needDownloadCount"));
		assertEquals(size, data.getLong("needDownloadSize"));

		Calls update = call(proxy, true);
		proxy.updateVersion("demo", "", null);
		JSONObject result = update.await();
		assertEquals(FXPluginResult.Status.SUCCESS, update.status);
		assertTrue(result.getBoolean("data"));
		for (String[] f : files) {
			assertEquals(f[0], f[1], read(new File(local, f[0])));
		}
		assertFalse(new File(local, "old.js").exists());
		assertEquals("mine", read(new File(local, "workspace/keep.txt")));
		// Each progress entry is a JSON string, and the last one reports 6 of 6 files at 100
		// percent.
		JSONObject last = new JSONObject((String) update.progress.get(update.progress.size() - 1));
		assertEquals("下载文件(6/6)", last.getString("message"));
		assertEquals(100, last.getDouble("data"), 0.01);

		Calls again = call(proxy, true);
		proxy.checkVersion("demo", "");
		// A second check after the update finds nothing to update.
		assertFalse(again.await().getJSONObject("data").getBoolean("needUpdate"));
	}

	@Test
	public void localVersionAndScaleTheFileServiceCallsCarry() throws Exception {
		// getVersion answers from the local version.json without asking the server.
		write(FileUtils.get().getRootFile("apps/localApp/version.json"), "3.1");
		assertEquals("3.1", proxy.getVersion("localApp", null).getString("data"));

		proxy.setVersionScale("gray");
		assertEquals("gray", proxy.getVersionScale().getString("data"));

		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		recorder.createContext("/", ex -> {
			String query = ex.getRequestURI().getQuery();
			if (query != null) {
				// Records the op parameter, the text before the first '&', together with the
				// Fox-Scale header. Every request is answered 404.
				seen.add(query.substring(0, query.indexOf('&')) + " " + ex.getRequestHeaders().getFirst("Fox-Scale"));
			}
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		recorder.start();
		try {
			unitSettings("http://127.0.0.1:" + recorder.getAddress().getPort());
			Calls check = call(proxy, true);
			proxy.checkVersion("localApp", "");
			assertFalse(check.await().getJSONObject("data").getBoolean("needUpdate"));
		} finally {
			recorder.stop(0);
		}
		// Three requests in order, each carrying the scale set earlier.
		assertEquals("[op=resolve gray, op=download gray, op=listStamps gray]", seen.toString());
	}

	@Test
	public void withoutAReachableAddressCheckSaysSoAndUpdateFails() throws Exception {
		// With no reachable server, check reports needUpdate false with a progress message, and
		// update ends with ERROR status and code.
		unitSettings(closedAddress());
		Calls check = call(proxy, true);
		proxy.checkVersion("demo", "");
		assertFalse(check.await().getJSONObject("data").getBoolean("needUpdate"));
		assertTrue(check.progress.toString().contains("无有效版本服务地址"));

		Calls update = call(proxy, true);
		proxy.updateVersion("demo", "", null);
		JSONObject result = update.await();
		assertEquals(FXPluginResult.Status.ERROR, update.status);
		assertEquals(ICallback.ERROR, result.getInt("code"));
	}
}
