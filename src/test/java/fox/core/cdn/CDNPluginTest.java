/*
 * Checks that CDNPlugin answers web requests whose URL starts with the configured alias by
 * fetching the file from a local FoxServer, keeping a copy under the app root's cdn/workspace/cdn
 * folder, and reusing that copy while it still matches the server's file. setUp starts the server,
 * writes the CDN alias and url settings, and puts a newly built CDNService into its static
 * instance field so that service reads these settings; tearDown puts the earlier instance back.
 * Requests are built by hand as WebResourceRequest objects, and response bodies are read back as
 * UTF-8 text.
 */
package fox.core.cdn;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import fox.core.FoxTestBase;
import fox.core.plugins.cdn.CDNPlugin;
import fox.core.resource.FileUtils;
import fox.server.FoxServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** CDN resources served from the app's server. */
public class CDNPluginTest extends FoxTestBase {
	/**
	 * Host that the plugin should intercept; a request to any other host is expected to get null.
	 */
	private static final String ALIAS = "http://cdn.fox.test";

	private FoxServer server;
	private File served;
	private CDNPlugin plugin;
	/**
	 * The CDNService instance found before setUp, kept so tearDown can restore it for other tests.
	 */
	private Object before;

	@Before
	public void setUp() throws Exception {
		served = Files.createTempDirectory("fox-cdn").toFile();
		server = new FoxServer(served);
		// Port 0 lets the server pick a free port, which getHttpPort reads back for the url
		// setting.
		server.start(0, -1);
		setting("CDN", "alias", ALIAS);
		setting("CDN", "url", "http://127.0.0.1:" + server.getHttpPort());
		// CDNService reads its settings once, when it is made: make it anew for these settings
		Constructor<CDNService> constructor = CDNService.class.getDeclaredConstructor();
		constructor.setAccessible(true);
		Field instance = CDNService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Saved before the swap, because the field is static and shared with every other test in
		// the run.
		before = instance.get(null);
		instance.set(null, constructor.newInstance());
		plugin = new CDNPlugin();
		// Initialized after the swap so the plugin works with the service that holds this test's
		// settings.
		plugin.initialize(fx, webView);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Field instance = CDNService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, before);
	}

	@Test
	public void servesTheServersFileAndReusesAMatchingLocalCopy() throws Exception {
		// The nanoTime part gives each run its own path, so a copy left in the shared app root by
		// an earlier run cannot already match.
		String path = "lib" + System.nanoTime() + "/a.js";
		// The server folder uses the same relative layout as the local copy checked at the root
		// below.
		File remote = new File(served, "cdn/workspace/cdn/" + path);
		remote.getParentFile().mkdirs();
		Files.write(remote.toPath(), "var a = 1;".getBytes(StandardCharsets.UTF_8));

		WebResourceResponse script = plugin.shouldInterceptRequest(request(ALIAS + "/" + path));
		assertEquals("text/javascript", script.getMimeType());
		assertEquals("var a = 1;", body(script));
		File local = FileUtils.get().getRootFile("cdn/workspace/cdn/" + path);
		assertEquals("var a = 1;", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

		// a fresh plug-in (cache cleared): the local copy has the remote stamp, so it is not fetched again
		local.setLastModified(1000000L);
		plugin.initialize(fx, webView);
		assertEquals("var a = 1;", body(plugin.shouldInterceptRequest(request(ALIAS + "/" + path))));
		assertEquals(1000000L, local.lastModified());

		// New contents on the server make the local copy stale, so the fresh plugin must fetch and
		// serve the new text.
		Files.write(remote.toPath(), "var a = 2;".getBytes(StandardCharsets.UTF_8));
		plugin.initialize(fx, webView);
		assertEquals("var a = 2;", body(plugin.shouldInterceptRequest(request(ALIAS + "/" + path))));

		assertNull(plugin.shouldInterceptRequest(request("http://other.fox.test/" + path)));
	}

	@Test
	public void aMissingRemoteFileIsNotIntercepted() throws Exception {
		assertNull(plugin.shouldInterceptRequest(request(ALIAS + "/none" + System.nanoTime() + ".js")));
	}

	/**
	 * try-with-resources closes the response stream once it has been copied out.
	 */
	private static String body(WebResourceResponse response) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = response.getData()) {
			in.transferTo(out);
		}
		return out.toString("UTF-8");
	}

	/**
	 * A GET request for the given URL with no headers, not for the main frame, not a redirect and
	 * without a gesture.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}
}
