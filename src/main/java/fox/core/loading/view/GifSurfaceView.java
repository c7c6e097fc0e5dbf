/*
 * Plays a GIF asset on a transparent SurfaceView drawn above other windows, painting each frame
 * over a rounded-rectangle backdrop in a chosen color and alpha. The asset is decoded during
 * measurement, which also sizes the view to the GIF times zoom. start posts a runnable that draws
 * the current frame, advances the Movie by wall-clock time and reposts itself every 10 ms until
 * stop removes it. Color, alpha and zoom are read on every frame.
 */
package fox.core.loading.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

import androidx.annotation.ColorInt;

import java.io.IOException;
import java.io.InputStream;

@SuppressLint("ViewConstructor")
public class GifSurfaceView extends SurfaceView implements Callback
{
  private SurfaceHolder holder;
  // GIF放大倍数
  private float zoom = 1f;
  private Movie movie;
  /**
   * Bound to the looper of the thread that constructs the view, so frames are drawn on that
   * thread.
   */
  private Handler handler = new Handler();
  private Runnable runnable;
  @ColorInt
  private int color = Color.LTGRAY;
  private int alpha = 0xFF;
  private String path;

  public GifSurfaceView(Context context, String path)
  {
    super(context);
    this.path = path;
    initData();
  }

  private void initData()
  {
    runnable = () -> {
      // lockCanvas returns null until the surface exists; in that case the frame is skipped.
      Canvas canvas = holder.lockCanvas();
      if (canvas == null)
      {
        return;
      }
      canvas.save();
      canvas.scale(zoom, zoom);
      Paint paint = new Paint();
      paint.setColor(color);
      paint.setAlpha(alpha);

      // 圆角背景
      float w = movie.width() * zoom;
      float h = movie.height() * zoom;
      RectF rect = new RectF(0, 0, w, h);
      // Corner radii are a quarter of the backdrop size, e.g. a 100x80 GIF at zoom 1 gets radii 25
      // and 20.
      canvas.drawRoundRect(rect, w / 4, h / 4, paint);

      movie.draw(canvas, 0f, 0f);
      canvas.restore();
      holder.unlockCanvasAndPost(canvas);
      // Frame time is the clock modulo the duration, e.g. a 1200 ms GIF with the clock ending in
      // 3500 shows frame 1100 next.
      movie.setTime((int) (System.currentTimeMillis() % movie.duration()));
      // Removing before reposting keeps a single pending frame even if start was called more than
      // once.
      handler.removeCallbacks(runnable);
      handler.postDelayed(runnable, 10);
    };

    holder = this.getHolder();
    setZOrderOnTop(true);// 设置画布 背景透明
    holder.setFormat(PixelFormat.TRANSLUCENT);
    holder.addCallback(this);
  }

  @Override
  public void draw(Canvas canvas)
  {
    super.draw(canvas);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    try
    {
      InputStream is = this.getContext().getAssets().open(path);
      movie = Movie.decodeStream(is);
      is.close();
      int w = movie.width();
      int h = movie.height();
      // Size is the GIF size times zoom, truncated, e.g. 64x64 at 1.5 gives 96x96; if the asset
      // cannot be opened the default measurement stands.
      setMeasuredDimension((int)(w * zoom), (int)(h * zoom));
    }
    catch (IOException e)
    {
    }
  }

  public void setColor(@ColorInt int color)
  {
    this.color = color;
  }

  @ColorInt
  public int getColor()
  {
    return color;
  }

  public void setGifAlpha(int alpha)
  {
    this.alpha = alpha;
  }

  public int getGifAlpha()
  {
    return alpha;
  }

  /**
   * 获得GIF缩放倍数
   */
  public float getZoom()
  {
    return zoom;
  }

  /**
   * 设置GIF缩放倍数
   *
   * @param zoom
   */
  public void setZoom(float zoom)
  {
    this.zoom = zoom;
  }

  public void start()
  {
    handler.postDelayed(runnable, 10);
  }

  public void stop()
  {
    handler.removeCallbacks(runnable);
  }
}
