/*
 * Checks that CoverProxy shows one DefaultCover dialog while any key returned by open() is still
 * open, ignores unknown and null keys on close, and hides the dialog no sooner than the loading
 * close_delay after the last key closes. idleFor runs the main looper for real time, so tasks
 * delayed on it can run.
 */
package fox.core.cover;

import android.app.Dialog;
import android.os.Looper;

import fox.core.FoxTestBase;
import fox.core.loading.view.DefaultCover;
import fox.core.plugins.cover.CoverProxy;
import fox.ninetales.engine.FXAppType;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoverProxyTest extends FoxTestBase {

	private void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void theCoverStaysUntilEveryOpenIsClosedThenGoesAfterTheDelay() throws Exception {
		setting("loading", "close_delay", "300");
		CoverProxy cover = proxy(CoverProxy.class, FXAppType.MAIN_APP);

		String first = cover.open();
		String second = cover.open();
		assertNotEquals(first, second);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof DefaultCover);
		assertTrue(dialog.isShowing());

		// Closing one of two keys, plus an unknown and a null key, must leave the cover up even
		// after 600 ms, twice the delay.
		cover.close(first);
		cover.close("no-such-key");
		cover.close(null);
		idleFor(600);
		assertTrue(dialog.isShowing());

		long closed = System.currentTimeMillis();
		cover.close(second);
		// The cover is still showing right after the last close, because hiding waits for the
		// delay.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// Waits up to 5 seconds for the delayed hide.
		while (dialog.isShowing() && System.currentTimeMillis() - closed < 5000) {
			idleFor(20);
		}
		assertFalse(dialog.isShowing());
		assertTrue(System.currentTimeMillis() - closed >= 300);
	}
}
