/*
 * Checks that KeyboardTinker moves content out of the way of a soft keyboard. The view tree is
 * LinearLayout, then FrameLayout content, then WebView. Robolectric has no keyboard, so a
 * shrinking display height plays its part: a touch on the WebView marks the point to keep visible,
 * and the test checks the padding and height given to content. After disable, the same steps leave
 * content unchanged.
 */
package fox.core.util;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fox.core.FoxTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** KeyboardTinker on the content view of an Activity with a WebView. */
public class KeyboardTinkerTest extends FoxTestBase {

	/** Robolectric's visible frame is the display's size: a soft keyboard shrinks it to end at bottom. */
	private static void visibleBottom(View decor, int bottom) {
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(bottom);
		// Relayout and idling the main looper let the layout listeners see the new visible frame
		// before the asserts.
		decor.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View view, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void contentIsPaddedAboveTheKeyboardUntilDisabled() throws Exception {
		LinearLayout root = new LinearLayout(activity);
		FrameLayout content = new FrameLayout(activity);
		WebView web = new WebView(activity);
		content.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(root);
		// The first layout must finish before the visible frame is measured.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		decor.getWindowVisibleDisplayFrame(frame);
		int height = activity.getResources().getDisplayMetrics().heightPixels;

		KeyboardTinker tinker = new KeyboardTinker(activity, content, web);
		tinker.enable();
		// enable switches the window's soft-input adjust mode to resize.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
				activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
		// The touch point is recorded first; the shrink then hides it behind the keyboard.
		touch(web, frame.bottom - 100);
		visibleBottom(decor, frame.bottom - 200);
		// the touch was 100 px below the visible frame: lift by that plus the 60 px margin
		assertEquals(-160, content.getPaddingTop());
		assertEquals(160, content.getPaddingBottom());
		// content's height is fixed at the display height minus the frame top, so it does not
		// shrink with the window.
		assertEquals(height - frame.top, content.getLayoutParams().height);

		// Restoring the full height stands for the keyboard closing and resets both paddings to 0.
		visibleBottom(decor, frame.bottom);
		assertEquals(0, content.getPaddingTop());
		assertEquals(0, content.getPaddingBottom());

		// After disable, the same touch and shrink leave the padding at 0.
		tinker.disable();
		touch(web, frame.bottom - 100);
		visibleBottom(decor, frame.bottom - 200);
		assertEquals(0, content.getPaddingTop());
	}
}
