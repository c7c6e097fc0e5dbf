/*
 * Runs the VersionReady boot step on a worker thread against a FoxServer, with a ProgressContext
 * whose listener collects progress names across starts. The test covers releasing the bundled zip,
 * updating H5 resources, installing a newer APK, treating a failed listing or a failed optional
 * task as not done, and the network-failure dialog. await idles the Robolectric main looper while
 * polling, because dialogs and other main-thread work run only when the looper is idled.
 */
package fox.core.version;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import fox.core.FoxTestBase;
import fox.core.resource.FileUtils;
import fox.ninetales.FXProgressStatus;
import fox.ninetales.app.ProgressContext;
import fox.server.FoxServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import static fox.core.version.VersionProxyTest.read;
import static fox.core.version.VersionProxyTest.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class VersionReadyTest extends FoxTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FoxServer server;
	private final List<String> names = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		server = new FoxServer(tmp.newFolder("server"));
		server.start(0, -1);
		VersionProxyTest.unitSettings("http://127.0.0.1:" + server.getHttpPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** starts the boot on a worker thread, as the host does */
	private ProgressContext start() {
		ProgressContext context = new ProgressContext("boot", new ProgressContext.Listener() {
			public void onProgress(String name, double sum) {
				// names is a field, so it keeps the progress names of every start in a test.
				names.add(name);
			}

			public void onDone(FXProgressStatus status) {
			}
		});
		new Thread(() -> new VersionReady().start(fx, context)).start();
		return context;
	}

	private FXProgressStatus await(ProgressContext context) throws Exception {
		// Polls for up to 1500 × 20 ms, about 30 s, and returns null if no status appears.
		for (int i = 0; i < 1500 && context.getStatus() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return context.getStatus();
	}

	@Test
	public void releasesTheBundledVersionThenUpdatesH5AndApk() throws Exception {
		// first start, no update tasks set: the bundled zip (src/test/assets/version/fox.core.zip) is released
		assertEquals(FXProgressStatus.SUCCESS, await(start()));
		File local = FileUtils.get().getRootFile("apps/boot");
		assertEquals("0.9", read(new File(local, "version.json")));
		File base = FileUtils.get().getRootFile("apps/base/index.html");
		assertEquals("base", read(base));
		// Deleting the released base file lets the next start show that the bundled zip is not
		// released again.
		base.delete();

		// same version mark: nothing released; the H5 task updates and asks for a restart, no APK on the server
		File release = new File(server.getFolder(), "apps/boot");
		write(new File(release, "version.json"), "1.0");
		write(new File(release, "index.html"), "served");
		write(new File(release, "new.js"), "var n;");
		setting("version", "apkUpdateTasks", "[apk,apk]");
		setting("version", "updateTasks", "[apps/boot,apps/boot,true]");
		// The H5 task updates apps/boot from the server, and the start ends asking for a restart.
		assertEquals(FXProgressStatus.SUCCESS_RESTART, await(start()));
		assertEquals("served", read(new File(local, "index.html")));
		assertEquals("var n;", read(new File(local, "new.js")));
		assertEquals("1.0", read(new File(local, "version.json")));
		assertFalse(new File(local, "old.js").exists());
		// base/index.html stays deleted, so the bundled zip was not released again.
		assertFalse(base.exists());
		assertTrue(names.toString(), names.contains("资源完成更新任务(1/1)"));

		// a newer APK of the app: downloaded and handed to the installer, the boot exits
		write(new File(server.getFolder(), "apk/fox.core-v1.1-99.apk"), "apk bytes");
		File apk = FileUtils.get().getRootFile("apk/fox.core-v1.1-99.apk");
		PackageInfo info = new PackageInfo();
		info.packageName = "fox.core";
		info.versionCode = 99;
		// The archive info, package fox.core with versionCode 99, is registered for the path the
		// APK is downloaded to, so it is read as the app's own newer package.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
		setting("version", "apkUpdatePolicy", "quiet");

		// Handing the APK to the installer ends the boot with FAIL.
		assertEquals(FXProgressStatus.FAIL, await(start()));
		assertEquals("apk bytes", read(apk));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getAbsolutePath(), intent.getData().getPath());
	}

	@Test
	public void aFailedApkListingOrAFailedOptionalTaskIsNotTakenForDone() throws Exception {
		// a version server: version mark 2.0, a directory with f.txt; the op named in fail[0] answers 500
		String[] fail = { "list" };
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			String query = String.valueOf(ex.getRequestURI().getQuery());
			// A query naming version.json gets "2.0". The op in fail[0] gets 500. op=resolve gets
			// a directory, and every other op gets a one-file listing.
			String body = query.contains("version.json") ? "2.0" : query.startsWith("op=" + fail[0] + "&") ? null
					: query.startsWith("op=resolve&") ? "{\"type\":\"directory\"}" : "apps/opt\nf.txt\tmd5\t1\n";
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 means no body, which is used for the empty 500 reply.
			ex.sendResponseHeaders(body == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		http.start();
		try {
			String address = "http://127.0.0.1:" + http.getAddress().getPort();
			ApkUpdateTask task = new ApkUpdateTask(address, "apk", FileUtils.get().getRootFile("apk"), 5000, 0);
			assertEquals(UpdateStatus.SUCCESS, task.resolve().getCode());
			// resolve succeeds but check fails on the 500 listing, and the local version stays
			// null.
			assertEquals(UpdateStatus.UPDATE_FAIL, task.check().getCode());
			assertNull(task.getLocalVersion());

			// the last task is optional and its download fails: the start goes on
			fail[0] = "download";
			VersionProxyTest.unitSettings(address);
			// necessary:false marks the task optional, so its failed download does not stop the
			// start.
			setting("version", "updateTasks", "{requestPath:apps/opt,savePath:apps/opt,necessary:false}");
			assertEquals(FXProgressStatus.SUCCESS, await(start()));
			assertTrue(names.toString(), names.contains("开始资源更新任务(1/1)"));
		} finally {
			http.stop(0);
		}
	}

	@Test
	public void onANetworkFailureItAsksAndFollowsTheAnswer() throws Exception {
		VersionProxyTest.unitSettings(VersionProxyTest.closedAddress());
		int[] buttons = { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		// The buttons and end states are paired by index: neutral ends FAIL, negative ends
		// SUCCESS, and positive ends SUCCESS_RESTART.
		FXProgressStatus[] ends = { FXProgressStatus.FAIL, FXProgressStatus.SUCCESS, FXProgressStatus.SUCCESS_RESTART };
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < buttons.length; i++) {
			ProgressContext context = start();
			AlertDialog dialog = previous;
			// getLatestAlertDialog keeps returning the last dialog, so the loop waits for one that
			// differs from the previous round's.
			for (int n = 0; n < 1500 && (dialog == previous || dialog == null); n++) {
				shadowOf(Looper.getMainLooper()).idle();
				dialog = ShadowAlertDialog.getLatestAlertDialog();
				Thread.sleep(20);
			}
			assertEquals("更新失败,网络错误", shadowOf(dialog).getMessage().toString());
			assertEquals(new String[] { "退出", "忽略", "重试" }[i], dialog.getButton(buttons[i]).getText().toString());
			dialog.getButton(buttons[i]).performClick();
			assertEquals(ends[i], await(context));
			previous = dialog;
		}
	}
}
