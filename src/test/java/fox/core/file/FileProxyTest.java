package fox.core.file;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import fox.core.FoxTestBase;
import fox.core.ICallback;
import fox.core.plugins.file.FileProxy;
import fox.core.resource.FileUtils;
import fox.core.security.CipherFactory;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPluginResult.Status;
import fox.ninetales.engine.FXAppType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileProxyTest extends FoxTestBase {
	/**
	 * These are granted up front in the dialog test so that choose and the picker do not ask
	 * first.
	 */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private FileProxy file;
	/**
	 * The absolute workspace directory of the app. A relative path given to the proxy resolves
	 * under it, so docs/a.txt becomes ws + "/docs/a.txt".
	 */
	private String ws;

	@Before
	public void setUpFiles() throws Exception {
		file = proxy(FileProxy.class, FXAppType.MAIN_APP);
		ws = FileUtils.get().getAppWorkspace(APP);
	}

	/** A JS call to the file proxy: what JS receives, checked to come with the status. */
	private JSONObject js(Status status, Runnable call) throws Exception {
		// The recorder is attached before the call runs, so an answer given during run() is
		// caught. The status check puts the whole result into its failure message.
		Calls calls = call(file, false);
		call.run();
		JSONObject result = calls.await();
		assertEquals(result.toString(), status, calls.status);
		return result;
	}

	private File write(String path, byte[] bytes) throws Exception {
		File f = new File(ws, path);
		// Missing parent folders are created first, because Files.write fails when the folder does
		// not exist.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
		return f;
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	/** The host hands the user's answer to the latest permission request back. */
	private void answerPermissions(int grant) {
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Every requested permission gets the same result, so the request is granted or denied as
		// a whole.
		int[] results = new int[request.requestedPermissions.length];
		java.util.Arrays.fill(results, grant);
		PermissionHelper.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	@Test
	public void workspaceFilesAreWrittenReadListedCopiedMovedAndDeleted() throws Exception {
		assertEquals(ws + "/docs/a.txt", file.getAbsolutePath("docs/a.txt"));
		// The charset argument is honoured on write, so the raw bytes equal the GBK encoding of
		// the text.
		js(Status.SUCCESS, () -> file.setContentAsString("docs/a.txt", "中文 text", "GBK"));
		assertArrayEquals("中文 text".getBytes("GBK"), read(new File(ws, "docs/a.txt")));
		assertEquals("中文 text", js(Status.SUCCESS, () -> file.getContentAsString("docs/a.txt", "GBK")).get("data"));
		// setContentAsBase64 answers the absolute path of the file it wrote.
		assertEquals(ws + "/docs/b.bin", js(Status.SUCCESS, () -> file.setContentAsBase64("docs/b.bin", "AAECAw==")).get("data"));
		assertEquals("AAECAw==", js(Status.SUCCESS, () -> file.getContentAsBase64("docs/b.bin")).get("data"));

		assertTrue(file.exists("docs/b.bin") && file.isFile("docs/b.bin") && file.isDirectory("docs"));
		assertFalse(file.isFile("docs") || file.exists("docs/none"));
		// The length is the decoded byte count, 4, and the copy made below is compared against
		// those same four bytes.
		assertEquals(4, file.length("docs/b.bin"));
		// Listing order is not fixed, so the two absolute paths are compared as a set.
		JSONArray list = js(Status.SUCCESS, () -> file.list("docs")).getJSONArray("data");
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(ws + "/docs/a.txt", ws + "/docs/b.bin")),
				new java.util.HashSet<>(java.util.Arrays.asList(list.getString(0), list.getString(1))));

		// Copy keeps the source and move removes it. Both write into docs/c, which did not exist
		// before.
		js(Status.SUCCESS, () -> file.copy("docs/b.bin", "docs/c/b.bin"));
		js(Status.SUCCESS, () -> file.move("docs/a.txt", "docs/c/a.txt"));
		assertArrayEquals(new byte[] {0, 1, 2, 3}, read(new File(ws, "docs/c/b.bin")));
		assertTrue(file.exists("docs/b.bin"));
		assertFalse(file.exists("docs/a.txt"));
		assertArrayEquals("中文 text".getBytes("GBK"), read(new File(ws, "docs/c/a.txt")));
		// Deleting a non-empty folder answers true and removes its contents as well.
		assertEquals(true, js(Status.SUCCESS, () -> file.delete("docs/c")).get("data"));
		assertFalse(file.exists("docs/c"));

		String ext = FileUtils.get().getLocalExtCacheRoot() + "/docs/s.txt";
		assertEquals(ext, file.getAbsolutePath("localExtCache://docs/s.txt"));
		js(Status.SUCCESS, () -> file.setContentAsString("localExtCache://docs/s.txt", "ext", "UTF-8"));
		assertEquals("ext", new String(read(new File(ext)), "UTF-8"));
		assertEquals("ext", js(Status.SUCCESS, () -> file.getContentAsString("localExtCache://docs/s.txt", "UTF-8")).get("data"));
	}

	@Test
	public void aMissingFileAnswersTheError() throws Exception {
		JSONObject read = js(Status.ERROR, () -> file.getContentAsString("docs/missing.txt", "UTF-8"));
		assertEquals(ICallback.ERROR, read.getInt("code"));
		// The error message names the absolute path of the missing file.
		assertTrue(read.getString("message").contains(ws + "/docs/missing.txt"));
		assertEquals(ICallback.ERROR, js(Status.ERROR, () -> file.copy("docs/missing.txt", "docs/x.txt")).getInt("code"));
		// A copy that fails leaves no target file behind.
		assertFalse(file.exists("docs/x.txt"));
	}

	@Test
	public void encryptThenDecryptGivesTheBytesBackWithThePublicCipher() throws Exception {
		setting("security", "algorithm", "AES");
		setting("security", "key", "file-key");
		setting("security", "scopes", "");
		// 41 is not a multiple of the 16-byte AES block, so the round trip covers a partial last
		// block.
		byte[] plain = new byte[41];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) (i * 7);
		}
		write("crypt/plain.bin", plain);

		assertEquals(ws + "/crypt/secret.bin", js(Status.SUCCESS, () -> file.encryptFile("crypt/plain.bin", "crypt/secret.bin")).get("data"));
		byte[] secret = read(new File(ws, "crypt/secret.bin"));
		// The file is encrypted with the cipher from settings: AES with the key text's GBK bytes,
		// built here through CipherFactory for comparison.
		assertArrayEquals(CipherFactory.get("AES", "file-key".getBytes("GBK")).encrypt(plain), secret);
		js(Status.SUCCESS, () -> file.decryptFile("crypt/secret.bin", "crypt/back.bin"));
		assertArrayEquals(plain, read(new File(ws, "crypt/back.bin")));

		// plain bytes are no cipher text
		assertEquals(ICallback.ERROR, js(Status.ERROR, () -> file.decryptFile("crypt/plain.bin", "crypt/bad.bin")).getInt("code"));
	}

	@Test
	public void theAppsUiModulesAnswerJs() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		String dir = ws + "/images";
		write("images/a.png", new byte[] {1});
		write("images/b.jpg", new byte[] {2});
		write("images/c.txt", new byte[] {3});

		// Only png and jpg pass the filter, so c.txt is left out and a comes before b.
		JSONArray chosen = js(Status.SUCCESS, () -> file.choose(dir, "{\"filter\":[\"png\",\"jpg\"]}")).getJSONArray("data");
		assertEquals(new JSONArray().put(dir + "/a.png").put(dir + "/b.jpg").toString(), chosen.toString());
		// In folder mode the answer is the directory itself, not a list.
		assertEquals(dir, js(Status.SUCCESS, () -> file.choose(dir, "{\"selectMode\":\"folder\"}")).get("data"));

		// selectPaths is one comma-separated string. Here c.txt is dropped and only b.jpg comes
		// back.
		JSONArray picked = js(Status.SUCCESS, () -> file.openImagePicker(
				"{\"maxNum\":5,\"selectPaths\":\"" + dir + "/c.txt," + dir + "/b.jpg\"}")).getJSONArray("data");
		assertEquals(new JSONArray().put(dir + "/b.jpg").toString(), picked.toString());

		// the viewer shows until closed; a reload while open comes back as the update event
		Calls viewing = call(file, true);
		file.openImageViewer("{\"index\":1,\"items\":[\"images/a.png\",\"images/b.jpg\"]}", "imageUpdated");
		// The dialog is shown through the main looper, which must be idled before the latest
		// dialog can be read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog viewer = ShadowAlertDialog.getLatestAlertDialog();
		// The title is position/count with a 1-based position, so index 1 of two items shows 2/2.
		assertEquals("2/2", String.valueOf(shadowOf(viewer).getTitle()));
		file.reloadImageViewer("{\"path\":\"images/a.png\"}");
		// The event may come later, so this polls every 20 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; viewing.events.isEmpty() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
		}
		// The event text is name:payload, where the payload holds the reloaded item's index and
		// absolute path. There is no result yet because the viewer is still open.
		assertEquals("imageUpdated:" + new JSONObject().put("index", 0).put("path", dir + "/a.png"), viewing.events.get(0));
		assertTrue(viewing.results.isEmpty());
		// The positive button closes the viewer, which then answers all of its items as absolute
		// paths.
		viewer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(new JSONArray().put(dir + "/a.png").put(dir + "/b.jpg").toString(), viewing.await().get("data"));
		// back (or a tap outside) closes it as well
		viewing = call(file, true);
		file.openImageViewer("{\"items\":[\"images/a.png\"]}", "imageUpdated");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(new JSONArray().put(dir + "/a.png").toString(), viewing.await().get("data"));

		// FileReader's answer is only logged
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer and restored in finally, so later tests log as usual.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			js(Status.SUCCESS, () -> file.openFile("images/c.txt"));
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString("UTF-8"), log.toString("UTF-8").contains("opened " + dir + "/c.txt (1 bytes)"));
	}

	@Test
	public void uiModulesErrorsReachJs() throws Exception {
		write("picks/c.txt", new byte[] {3});
		// With no image among selectPaths, the picker answers CANCEL under the ERROR status.
		JSONObject none = js(Status.ERROR, () -> file.openImagePicker("{\"selectPaths\":\"" + ws + "/picks/c.txt\"}"));
		assertEquals(ICallback.CANCEL, none.getInt("code"));
		assertEquals("[]", js(Status.SUCCESS, () -> file.openImageViewer("{\"items\":[]}", "undefined")).get("data"));

		Calls declined = call(file, true);
		// Storage is not granted in this test, so choose asks first, and the denial answers ERROR
		// with the storage message.
		file.choose(ws + "/picks", "{}");
		answerPermissions(PackageManager.PERMISSION_DENIED);
		assertEquals(Status.ERROR, declined.status);
		assertEquals("无权限访问存储", declined.await().get("message"));
	}

	@Test
	public void externalStorageAnswersThePermissionTheUserGives() throws Exception {
		Calls declined = call(file, true);
		file.applyExtStoragePermission();
		// Nothing is answered while the permission request is still open.
		assertTrue(declined.results.isEmpty());
		answerPermissions(PackageManager.PERMISSION_DENIED);
		JSONObject answer = declined.await();
		assertEquals(Status.ERROR, declined.status);
		assertEquals("无权限访问存储", answer.get("message"));

		Calls granted = call(file, true);
		file.getExtStorageDirectory();
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		// After a grant, the answer is the external storage directory path.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), granted.await().get("data"));
		assertEquals(Status.SUCCESS, granted.status);
	}
}
