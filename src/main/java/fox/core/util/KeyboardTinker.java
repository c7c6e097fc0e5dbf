/*
 * Keeps the point last touched in a web view visible when the soft keyboard opens. enable puts the
 * window in resize mode and registers one listener for touches on the web view and for layout
 * passes on the decor view. Touches record the last raw position; each layout pass compares it
 * with the visible window frame and shifts the content view up with negative top padding, or
 * clears the padding when no shift is needed. disable removes both hooks.
 */
package fox.core.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * 键盘调适器
 */
public class KeyboardTinker {

	private Activity activity;
	private View decorView;
	private View contentView;
	private View webView;

	private SoftInputListener softInputListener = new SoftInputListener();

	public KeyboardTinker(Activity activity, View contentView, View webView) {
		this.activity = activity;
		this.decorView = activity.getWindow().getDecorView();
		this.contentView = contentView;
		this.webView = webView;
	}

	public void enable() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(softInputListener);
		webView.setOnTouchListener(softInputListener);
	}

	public void disable() {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(softInputListener);
		webView.setOnTouchListener(null);
	}

	private class SoftInputListener implements ViewTreeObserver.OnGlobalLayoutListener, View.OnTouchListener {
		private float lastTouchX;
		private float lastTouchY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getRawX();
			float y = event.getRawY();
			lastTouchX = x;
			lastTouchY = y;
			// Returning false leaves the event for the web view to handle.
			return false;
		}

		public void onGlobalLayout() {
			Rect displayRect = new Rect();
			decorView.getWindowVisibleDisplayFrame(displayRect);
			int height = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
			// Rounded distance of the touch below the visible bottom, plus 60; touch y 1500 and
			// bottom 1200 give 300.5 rounded to 300, plus 60, so diff 360 and top padding -360.
			int diff = (int) (lastTouchY - displayRect.bottom + 0.5) + 60;

			if (diff > 0) {
				if (contentView.getPaddingTop() != -diff) {
					int left = contentView.getPaddingLeft();
					int top = -diff;
					int bottom = diff;
					int right = contentView.getPaddingRight();
					if (contentView.getHeight() == (displayRect.bottom - displayRect.top)) {
						bottom = 0;
					}

					// contentView must sit in a LinearLayout, as its layout params are cast to
					// that type.
					LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
					linearParams.height = height - displayRect.top;
					contentView.setLayoutParams(linearParams);
					contentView.setPadding(left, top, right, bottom);
				}
			} else {
				if (contentView.getPaddingTop() != 0) {
					contentView.setPadding(0, 0, 0, 0);
				}
			}
		}
	}

}
