/*
 * Exercises trace reporting, crash capture and the logger plugin against a local FoxServer that
 * each test starts on a free port. configure writes the trace settings and replaces the
 * TraceConfig and ReportUtil singletons, and boot starts a TraceManager that stopAll later stops.
 * Plugins are built and initialized on the shared fx and webView. Results are read back as files
 * in the server folder: trace rows in reports/trace/fox.trace.jsonl, and uploads in reports/logs,
 * each beside a .json file of its request parameters. Reporting runs on other threads, so tests
 * poll those files against deadlines.
 */
package fox.core.trace;

import android.content.Context;
import android.webkit.ConsoleMessage;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.core.plugins.logger.LoggerPlugin;
import fox.core.plugins.logger.TracePlugin;
import fox.core.resource.FileUtils;
import fox.ninetales.FXArgs;
import fox.ninetales.FXCallbackContext;
import fox.ninetales.FXPlugin;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.app.ProgressContext;
import fox.server.FoxServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** TraceManager boot, TracePlugin, CrashHandler, LoggerPlugin against the server stand-in. */
public class TraceTest extends FoxTestBase {
	private FoxServer server;
	private String url;
	private Thread.UncaughtExceptionHandler savedHandler;
	/**
	 * Each manager that boot starts is listed here so teardown can stop it; a test that stops one
	 * itself may remove it first.
	 */
	private final List<TraceManager> managers = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Captured before boot can install a CrashHandler, so teardown can put the original back
		// and tracingOffRecordsNothing can compare against it with assertSame.
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		server = new FoxServer(Files.createTempDirectory("trace").toFile());
		// Port 0 lets the server choose a free port, which getHttpPort reads back for the trace
		// address.
		server.start(0, -1);
		url = "http://127.0.0.1:" + server.getHttpPort();
	}

	@After
	public void stopAll() {
		for (TraceManager manager : managers) {
			// Stops each manager's reporting so it does not keep posting after its server is gone.
			manager.stop(fx);
		}
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
		server.stop();
	}

	/** Sets the trace settings and reads them anew, as an app start does (TraceConfig and ReportUtil are read once). */
	private void configure(boolean enabled, long interval, int flushSize) throws Exception {
		// Every trace setting is written as a string, and the address points at this test's
		// server.
		setting("trace", "enabled", String.valueOf(enabled));
		setting("trace", "address", url);
		setting("trace", "appName", "fox");
		setting("trace", "path", "trace");
		setting("trace", "interval", String.valueOf(interval));
		setting("trace", "flushSize", String.valueOf(flushSize));
		// Both constructors are non-public, so setAccessible is needed. TraceConfig.instance can
		// be assigned directly, while ReportUtil's field is reached by reflection.
		Constructor<TraceConfig> config = TraceConfig.class.getDeclaredConstructor();
		config.setAccessible(true);
		TraceConfig.instance = config.newInstance();
		Constructor<ReportUtil> report = ReportUtil.class.getDeclaredConstructor();
		report.setAccessible(true);
		Field field = ReportUtil.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, report.newInstance());
	}

	private ProgressContext boot() {
		TraceManager manager = new TraceManager();
		managers.add(manager);
		// Tests read getStatus right after boot returns, so they rely on start having set the
		// status by then.
		ProgressContext progress = new ProgressContext("trace", null);
		manager.start(fx, progress);
		return progress;
	}

	private <T extends FXPlugin> T plugin(Class<T> type) throws Exception {
		T plugin = type.getDeclaredConstructor().newInstance();
		plugin.initialize(fx, webView);
		return plugin;
	}

	/**
	 * The varargs become the FXArgs JSON array in order. The tested actions answer with a
	 * JSONObject carrying code and message, hence the cast.
	 */
	private static JSONObject execute(FXPlugin plugin, String action, Object... args) {
		return (JSONObject) plugin.execute(action, new FXArgs(new JSONArray(List.of(args))),
				new FXCallbackContext(APP, false, null));
	}

	private String uniqueId() {
		// Returns null until the tracer has stored the id under that preferences file and key.
		return activity.getSharedPreferences("fox.core.trace", Context.MODE_PRIVATE).getString("_sys_fox_id", null);
	}

	private List<String> traceLines() throws Exception {
		File file = new File(server.getFolder(), "reports/trace/fox.trace.jsonl");
		// A missing file gives an empty list, so "nothing reported yet" reads as size zero instead
		// of an exception.
		return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
	}

	/** The stored upload whose name matches, waiting for it. */
	private File awaitLog(String regex) throws Exception {
		// Polls every 50 ms for up to 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			File[] files = new File(server.getFolder(), "reports/logs").listFiles(
					(dir, name) -> name.matches(regex));
			// Needs exactly one match and its .json companion. An upload whose parameter file is
			// not written yet is skipped, and two matches keep the loop waiting until it fails.
			if (files != null && files.length == 1 && new File(files[0] + ".json").exists()) {
				return files[0];
			}
			Thread.sleep(50);
		}
		fail("no upload " + regex);
		// Never reached, because fail throws; the return satisfies the compiler.
		return null;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static JSONObject params(File upload) throws Exception {
		return new JSONObject(read(new File(upload + ".json")));
	}

	@Test
	public void bootReportsTracedRowsOnceAtTheIntervalWithTheUniqueId() throws Exception {
		// Uses a 1000 ms report interval and a flush size of 2.
		configure(true, 1000, 2);
		assertEquals(FXProgressStatus.SUCCESS, boot().getStatus());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		TracePlugin plugin = plugin(TracePlugin.class);
		execute(plugin, "log", "click", "d0", new JSONArray("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\"]"));
		for (int i = 1; i < 5; i++) {
			assertEquals(ICallback.SUCCESS, execute(plugin, "log", "view", "d" + i, new JSONArray("[\"k" + i + "\"]")).getInt("code"));
		}
		// The rows are only cached until the interval elapses, so the file is still empty right
		// after logging.
		assertTrue("reported before the interval", traceLines().isEmpty());

		long end = System.currentTimeMillis() + 15000;
		while (traceLines().size() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The extra wait gives any second report time to append duplicates, which the size check
		// of 5 would then catch.
		Thread.sleep(2500);
		// the rows of concurrent flushes may come in any order
		Map<String, JSONObject> rows = new HashMap<>();
		for (String line : traceLines()) {
			// Keyed by data, because concurrent flushes can write the rows in any order.
			rows.put(new JSONObject(line).getString("data"), new JSONObject(line));
		}
		assertEquals(5, traceLines().size());
		assertNotNull(uniqueId());
		for (int i = 0; i < 5; i++) {
			JSONObject row = rows.get("d" + i);
			assertEquals(i == 0 ? "click" : "view", row.getString("type"));
			assertEquals(APP, row.getString("appName"));
			assertEquals(TraceConfig.getInstance().getSessionId(), row.getString("id"));
			assertEquals(uniqueId(), row.getString("uniqueId"));
			// Keywords are stored as exactly five entries. The six-item list loses "f", and ["k1"]
			// is padded to ["k1","","","",""].
			assertEquals(i == 0 ? "[\"a\",\"b\",\"c\",\"d\",\"e\"]" : "[\"k" + i + "\",\"\",\"\",\"\",\"\"]",
					row.getString("keywords"));
		}
	}

	@Test
	public void uncaughtExceptionIsWrittenAndUploadedOnTheNextStart() throws Exception {
		// A 60 s interval keeps periodic reporting out of the way.
		configure(true, 60000, 2);
		boot();
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom in worker");
		}, "worker");
		thread.start();
		// join returns after the thread dies, which is after the uncaught-exception handler has
		// run and written the crash file.
		thread.join();
		File crash = CrashHandler.getLastCrashFile();
		assertNotNull(crash);
		String text = read(crash);
		assertTrue(text, text.contains("IllegalStateException: boom in worker"));

		// Stopping the manager, reconfiguring and booting again stands for a second app start,
		// which uploads the crash file left by the first one.
		managers.get(0).stop(fx);
		configure(true, 60000, 2);
		assertEquals(FXProgressStatus.SUCCESS, boot().getStatus());
		File upload = awaitLog("crash-.*\\.txt");
		assertEquals(text, read(upload));
		JSONObject params = params(upload);
		assertEquals("_crash", params.getString("type"));
		assertEquals(TraceConfig.getInstance().getSessionId(), params.getString("id"));
		// The keywords parameter is a JSON array in string form, and its first element is the
		// unique id.
		assertEquals(uniqueId(), new JSONArray(params.getString("keywords")).getString(0));
		long end = System.currentTimeMillis() + 5000;
		// The crash file is deleted asynchronously after the upload, so the test waits up to 5 s
		// for that.
		while (crash.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse("crash file kept after upload", crash.exists());
	}

	@Test
	public void stopKeepsCachedRowsInTheDatabaseAndStopsReporting() throws Exception {
		// The 300 ms interval would report quickly, but a flush size of 100 keeps the three rows
		// cached when stop runs.
		configure(true, 300, 100);
		boot();
		TracePlugin plugin = plugin(TracePlugin.class);
		for (int i = 0; i < 3; i++) {
			execute(plugin, "log", "view", "s" + i, new JSONArray());
		}
		// Removed from the list so teardown does not stop it a second time.
		managers.remove(0).stop(fx);
		Thread.sleep(1500);
		assertTrue("reported after stop", traceLines().isEmpty());

		TraceDBStorage storage = TraceDBStorage.getInstance();
		storage.init();
		// Rows come back in insertion order, so index 2 holds s2.
		List<Recorder> rows = storage.poll(10);
		storage.destroy();
		assertEquals(3, rows.size());
		assertEquals("s2", rows.get(2).data);
	}

	@Test
	public void consoleErrorsAreTracedForTheWebViewsApp() throws Exception {
		configure(true, 60000, 2);
		boot();
		LoggerPlugin plugin = plugin(LoggerPlugin.class);
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The logger writes to System.err; finally restores it even if a call throws.
		System.setErr(new PrintStream(out, true));
		try {
			plugin.onConsoleMessage(new ConsoleMessage("bad thing", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));
			plugin.onConsoleMessage(new ConsoleMessage("odd thing", "app.js", 13, ConsoleMessage.MessageLevel.WARNING));
			plugin.onConsoleMessage(new ConsoleMessage("a thing", "app.js", 14, ConsoleMessage.MessageLevel.LOG));
		} finally {
			System.setErr(err);
		}
		String log = out.toString();
		// Console levels map as ERROR to ERROR, WARNING to WARN and LOG to INFO.
		assertTrue(log, log.contains("ERROR fox.core.plugins.logger.LoggerPlugin - bad thing"));
		assertTrue(log, log.contains("WARN fox.core.plugins.logger.LoggerPlugin - odd thing"));
		assertTrue(log, log.contains("INFO fox.core.plugins.logger.LoggerPlugin - a thing"));

		TraceDBStorage storage = TraceDBStorage.getInstance();
		// flush moves cached rows into the database so that poll can see them.
		storage.flush();
		List<Recorder> rows = storage.poll(10);
		// Only the ERROR message becomes a trace row. Its data joins the message, line and source
		// with CRLF and two tabs.
		assertEquals(1, rows.size());
		assertEquals(APP, rows.get(0).name);
		assertEquals("_trace", rows.get(0).type);
		assertTrue(rows.get(0).data.startsWith("bad thing\r\n\t\tline:12\r\n\t\tsource:app.js"));
	}

	@Test
	public void tracingOffRecordsNothing() throws Exception {
		// With tracing off, boot still succeeds but leaves the original uncaught-exception handler
		// in place.
		configure(false, 300, 2);
		assertEquals(FXProgressStatus.SUCCESS, boot().getStatus());
		assertSame(savedHandler, Thread.getDefaultUncaughtExceptionHandler());
		execute(plugin(TracePlugin.class), "log", "view", "off", new JSONArray());
		plugin(LoggerPlugin.class).onConsoleMessage(new ConsoleMessage("bad", "a.js", 1, ConsoleMessage.MessageLevel.ERROR));

		TraceDBStorage storage = TraceDBStorage.getInstance();
		storage.init();
		storage.flush();
		// Neither TracePlugin.log nor a console error added a row while tracing was disabled.
		assertEquals(0, storage.poll(10).size());
		storage.destroy();
	}

	@Test
	public void uploadLogFileSendsTheNewestLogFile() throws Exception {
		// Tracing is off, which shows that LoggerPlugin.uploadLogFile does not depend on it.
		configure(false, 300, 2);
		File logs = new File(FileUtils.get().getLocalExtCacheRoot(), "log");
		logs.mkdirs();
		File old = new File(logs, "a.log");
		Files.write(old.toPath(), "old log".getBytes(StandardCharsets.UTF_8));
		// a.log is backdated 60 s, so b.log is the newest by modification time and is the one
		// expected upstream.
		old.setLastModified(System.currentTimeMillis() - 60000);
		Files.write(new File(logs, "b.log").toPath(), "newest log".getBytes(StandardCharsets.UTF_8));

		LoggerPlugin logger = plugin(LoggerPlugin.class);
		// An explicit file name is used as the stored upload's name.
		JSONObject res = execute(logger, "uploadLogFile", url + "/logs/upload.do", "mine.txt");
		assertEquals(res.toString(), ICallback.SUCCESS, res.getInt("code"));
		assertEquals("newest log", read(awaitLog("mine\\.txt")));
		assertEquals(APP, params(awaitLog("mine\\.txt")).getString("appName"));

		// Without a name, the upload is stored as logger-<digits and underscores>.txt.
		res = execute(logger, "uploadLogFile", url + "/logs/upload.do");
		assertEquals(ICallback.SUCCESS, res.getInt("code"));
		assertEquals("newest log", read(awaitLog("logger-[0-9_]+\\.txt")));

		// TracePlugin's variant takes no URL, uploads to the configured trace address, and adds
		// the session id to the name and type _logger to the parameters.
		execute(plugin(TracePlugin.class), "uploadLogFile");
		File upload = awaitLog("logger-[0-9_]+-" + TraceConfig.getInstance().getSessionId() + "\\.txt");
		assertEquals("newest log", read(upload));
		assertEquals("_logger", params(upload).getString("type"));
		assertEquals(TraceConfig.getInstance().getSessionId(), params(upload).getString("id"));
	}

	@Test
	public void loggerPluginErrors() throws Exception {
		LoggerPlugin logger = plugin(LoggerPlugin.class);
		// An unrecognised action returns ERROR with the message "unknown action".
		JSONObject res = execute(logger, "nothing");
		assertEquals(ICallback.ERROR, res.getInt("code"));
		assertEquals("unknown action", res.getString("message"));

		// A URL without a scheme fails, and the message quotes the bad URL.
		res = execute(logger, "uploadLogFile", "no-scheme/upload.do", "x.txt");
		assertEquals(ICallback.ERROR, res.getInt("code"));
		assertTrue(res.getString("message"), res.getString("message").contains("no-scheme"));
	}
}
