/*
 * Shows a modal overlay dialog with a centered animated GIF spinner on a transparent full-screen
 * layer, opened and closed through the Cover interface. onCreate builds the view tree and starts
 * the frame loop, and onStop halts it. The back-key override stops the user from cancelling it, so
 * close is the usual way to remove it.
 */
package fox.core.loading.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;

import fox.core.R;
import fox.core.delegate.Cover;
import fox.core.loading.LoadingDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCover extends Dialog implements Cover
{
  private static Logger logger = LoggerFactory.getLogger(LoadingDialog.class);
  private GifSurfaceView view;

  public DefaultCover(Context context)
  {
    // The theme style is applied at construction, while the window animation style is set
    // separately at the end of onCreate.
    super(context, R.style.Fox_Loading);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setCanceledOnTouchOutside(false);
    Context context = getContext();
    // 背景
    FrameLayout bgLayout = new FrameLayout(context);
    bgLayout.setBackgroundColor(Color.TRANSPARENT);
    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    addContentView(bgLayout, layoutParams);

    // 加载框
    String loadingPath = context.getString(R.string.fox_core_loading_path);
    // The GIF asset path comes from a string resource, so the spinner image can change without
    // code changes.
    view = new GifSurfaceView(context, loadingPath);
    view.setColor(Color.DKGRAY);
    view.setGifAlpha(255);
    LayoutParams frameLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    frameLayoutParams.gravity = Gravity.CENTER;
    bgLayout.addView(view, frameLayoutParams);
    view.setZoom(1.0f);
    // Queues the first frame; later frames repost themselves until stop is called.
    view.start();
    
    getWindow().setWindowAnimations(R.style.Fox_Loading_Anim);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Removes the pending frame so drawing stops once the dialog is no longer shown.
    view.stop();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Consuming the initial back press keeps the dialog from being cancelled by the back key;
    // repeated events for a held key go to the default handler.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void open()
  {
    this.show();
  }

  @Override
  public void close()
  {
    this.dismiss();
  }
}
