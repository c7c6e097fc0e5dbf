/*
 * Shows a dialog with one to three buttons on the activity's UI thread and blocks the calling
 * worker thread until a button is clicked. Each button listener stores its value in a shared
 * one-element array and counts the latch down; the caller reads that array after await returns.
 */
package fox.core.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阻塞式提示框: 在UI线程显示, 调用线程(非UI线程)等待用户点击按钮
 */
public class AlertDialog {

    private static Logger logger = LoggerFactory.getLogger(AlertDialog.class);

    /**
     * 显示提示框并等待用户选择
     *
     * @param buttonTexts  按钮文字(最多3个, 按数组顺序从左到右排列)
     * @param buttonValues 各按钮对应的返回值
     * @return 被点击按钮的值, 等待被中断时返回-1
     */
    public static int show(final Activity activity, final String title, final String message,
                           final String[] buttonTexts, final int[] buttonValues) {
        // On the UI thread, await would block the very thread that must show the dialog and run
        // the click listener, so it could never return.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("AlertDialog.show must not be called on the UI thread");
        }
        if (buttonTexts.length == 0 || buttonTexts.length > 3 || buttonTexts.length != buttonValues.length) {
            throw new IllegalArgumentException("1 to 3 buttons, one value per button");
        }
        final CountDownLatch latch = new CountDownLatch(1);
        final int[] result = {-1};

        activity.runOnUiThread(() -> {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable, so the dialog closes only through a button, which is the only path
            // that releases the latch.
            builder.setCancelable(false);
            // 从最后一个按钮起依次放在 确定/取消/中立 位置, 使显示顺序与数组顺序一致
            int[] positions = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL};
            int count = buttonTexts.length;
            for (int i = 0; i < count; i++) {
                final int value = buttonValues[i];
                DialogInterface.OnClickListener listener = (dialog, which) -> {
                    result[0] = value;
                    latch.countDown();
                };
                // Positions are taken from the end. With three buttons, element 0 is neutral, 1 is
                // negative and 2 is positive; with two, 0 is negative and 1 is positive; a single
                // button is positive.
                int position = positions[count - 1 - i];
                if (position == DialogInterface.BUTTON_POSITIVE) {
                    builder.setPositiveButton(buttonTexts[i], listener);
                } else if (position == DialogInterface.BUTTON_NEGATIVE) {
                    builder.setNegativeButton(buttonTexts[i], listener);
                } else {
                    builder.setNeutralButton(buttonTexts[i], listener);
                }
            }
            builder.show();
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.warn("等待用户选择被中断");
            // Restores the interrupt flag for the caller. The result stays -1 unless a click had
            // already stored a value.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
