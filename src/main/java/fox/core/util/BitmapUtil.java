/*
 * Reads, rewrites and combines image files on disk using Android's BitmapFactory and
 * Bitmap.compress. Most writes choose their output format from the path's extension through
 * getCompressFormat, so a file keeps its own type, with PNG as the fallback. The compressImage
 * overloads decode a file, shrink it by sample size or by quality, and overwrite the same path.
 * mergeImages stacks several files vertically on one canvas. The addWatermark overloads draw text
 * lines onto a mutable ARGB_8888 bitmap, using clipWatermarkText to wrap and trim lines with the
 * average glyph width from getFontAvgWidth. The file-based methods recycle the bitmaps they decode
 * after writing.
 */
package fox.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapUtil {

    private static Logger logger = LoggerFactory.getLogger(BitmapUtil.class);


    /**
     * Maps an extension to a format, ignoring case: jpeg and jpg give JPEG, webp gives WEBP, and
     * anything else gives PNG. That includes null and unknown extensions such as bmp.
     */
    public static Bitmap.CompressFormat getCompressFormat(String format) {
        if ("jpeg".equalsIgnoreCase(format)) {
            return Bitmap.CompressFormat.JPEG;
        } else if ("jpg".equalsIgnoreCase(format)) {
            return Bitmap.CompressFormat.JPEG;
        } else if ("webp".equalsIgnoreCase(format)) {
            return Bitmap.CompressFormat.WEBP;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }

    public static Bitmap loadBitmap(String imagePath) {
        // 去除缩略内容
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
        // Decodes at full resolution with no sampling. BitmapFactory returns null when the file
        // cannot be decoded.
        factoryOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imagePath, factoryOptions);
    }

    public static File saveBitmap(Bitmap image, String imagePath) throws Exception {
        String type = "png";
        // The text after the last dot picks the format, so photo.JPG is saved as JPEG and a path
        // with no dot is written as PNG.
        int index = imagePath.lastIndexOf(".");
        if (index != -1) {
            type = imagePath.substring(index + 1);
        }
        Bitmap.CompressFormat compressFormat = getCompressFormat(type);
        File file = new File(imagePath);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            // Quality 100 is passed for every format. PNG is lossless and ignores the quality
            // value.
            image.compress(compressFormat, 100, out);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    /**
     * Rewrites the file in place, shrunk by scale and re-encoded at quality. The format comes from
     * the extension, or JPEG when the path has no dot.
     */
    public static void compressImage(String path, double scale, double quality) throws Exception {
        // Scale 1 with quality 100 would re-encode the image unchanged, so the file is left as it
        // is.
        if (scale == 1 && quality == 100) {
            return;
        }
        String type = "jpg";
        int index = path.lastIndexOf(".");
        if (index != -1) {
            type = path.substring(index + 1);
        }

        Bitmap.CompressFormat compressFormat = getCompressFormat(type);

        // 去除缩略内容
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        // 取得缩略大小
        int height = options.outHeight;
        int width = options.outWidth;
        // 设再缩略屏幕的比例
        options.outHeight = (int) (height * scale);
        options.outWidth = (int) (width * scale);
        // 缩略当前图像
        options.inSampleSize = (int) ((1 / scale) + 0.5);
        options.inJustDecodeBounds = false;
        // This second decode returns the sampled pixels. It finishes before the output stream
        // opens, so overwriting the same path does not cut off the source.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        File file = new File(path);
        OutputStream out = null;
        try {
            // Opening the stream truncates the file, so the decoded bitmap is now the only copy of
            // the image.
            out = new BufferedOutputStream(new FileOutputStream(path));
            bitmap.compress(compressFormat, (int) quality, out);
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            // The bitmap is recycled after the stream closes, even when compress throws.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }


    /**
     * Re-encodes the file in place in the caller's format, not the extension's. Quality drops in
     * steps of 10 from 100 until the encoded size is at most limitSize kilobytes or quality
     * reaches 0.
     */
    public static void compressImage(String imagePath, Bitmap.CompressFormat compressFormat, int limitSize) throws Exception {
        Bitmap srcImg = null;
        try {
            srcImg = loadBitmap(imagePath);

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            srcImg.compress(compressFormat, 100, byteOut);
            // The size is counted in whole kilobytes, truncated, so 1535 bytes counts as 1.
            int count = byteOut.toByteArray().length / 1024;
            int options = 100;
            // Example with limitSize 200: 480 KB at quality 100, then the loop tries 90, 80 and so
            // on until a result is 200 or less. At quality 0 it stops whatever the size. PNG
            // ignores quality, so every PNG pass yields the same size and the loop runs down to 0.
            while (count > limitSize && options > 0) { // 循环判断压缩后图片是否大于limitSize(KB),大于继续压缩
                // Resetting before each pass means only the latest encoding is kept and measured.
                byteOut.reset();// 重置输出流
                options -= 10;
                srcImg.compress(compressFormat, options, byteOut);
                count = byteOut.toByteArray().length / 1024;
            }

            File file = new File(imagePath);
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                // Writes the last encoding, which may still exceed limitSize if quality 0 was
                // reached.
                out.write(byteOut.toByteArray());
                out.flush();
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        } finally {
            if (srcImg != null) {
                srcImg.recycle();
            }
        }
    }


    /**
     * Rewrites the file in place. It decodes with a power-of-two sample size that fits within
     * limitWidth by limitHeight, then encodes with the given format and quality. If either limit
     * is zero or negative, opts stays null, so the image is decoded at full size and only
     * re-encoded.
     */
    public static void compressImage(String imagePath, Bitmap.CompressFormat compressFormat, int limitWidth, int limitHeight, int quality) throws Exception {
        BitmapFactory.Options opts = null;
        if (limitWidth > 0 && limitHeight > 0) {
            opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);
            int minLen = Math.min(limitWidth, limitHeight);
            // 取不超过限定宽高的最小缩略比例(2的幂)
            opts.inSampleSize = 1;
            // Doubles the sample size until both sides fit. For a 4000x3000 image with 1000x1000
            // limits, sizes 1 and 2 fail because 4000 > 2000, and 4 stops the loop because 4000 <=
            // 4000 and 3000 <= 4000, giving a 1000x750 result.
            while (opts.outWidth > limitWidth * opts.inSampleSize || opts.outHeight > limitHeight * opts.inSampleSize) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
        }
        Bitmap bm = null;
        try {
            // Decoding completes before the FileOutputStream truncates the same path.
            bm = BitmapFactory.decodeFile(imagePath, opts);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(imagePath));
            try {
                bm.compress(compressFormat, quality, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (OutOfMemoryError e) {
            logger.error(e.getMessage(), e);
            throw new Exception("out of memory", e);
        } finally {
            if (bm != null) {
                bm.recycle();
            }
        }
    }


    /**
     * 垂直合并
     */
    public static boolean mergeImages(String[] srcPaths, String targetPath, int background) throws Exception {
        // Every source is decoded up front, so all of them and the merged bitmap are in memory
        // together during drawing.
        Bitmap[] srcImages = new Bitmap[srcPaths.length];
        for (int i = 0; i < srcPaths.length; i++) {
            srcImages[i] = loadBitmap(srcPaths[i]);
        }
        // 获取宽度与高度
        int width = 0;
        int height = 0;
        // Canvas width is the widest source and height is the sum of all heights, so 800x600 and
        // 1000x400 give 1000x1000.
        for (int i = 0; i < srcImages.length; i++) {
            Bitmap image = srcImages[i];
            int w = image.getWidth();
            int h = image.getHeight();
            if (width < w) {
                width = w;
            }
            height += h;
        }
        // -1 maps to Color.WHITE, which as a packed ARGB int is itself -1. Any other value is used
        // as an ARGB color.
        if (background == -1) {
            background = Color.WHITE;
        }
        Bitmap targetImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetImage);
        // The whole canvas is filled first, so space to the right of narrower images shows the
        // background.
        canvas.drawColor(background);
        // 计算Left与Top
        int x = 0;
        int y = 0;
        for (int i = 0; i < srcImages.length; i++) {
            Bitmap bitmap = srcImages[i];
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            Rect srcRect = new Rect(0, 0, w, h);
            // Each image is placed at x 0 at its own size, directly below the previous one.
            Rect destRect = new Rect(x, y, x + w, y + h);
            canvas.drawBitmap(srcImages[i], srcRect, destRect, null);
            // 释放资源
            srcImages[i].recycle();
            // 累计位置
            y += h;
        }
        // The format follows targetPath's extension. The method returns true whenever no exception
        // is thrown.
        saveBitmap(targetImage, targetPath);
        targetImage.recycle();
        return true;
    }

    public static boolean addWatermark(String path, String[] marks, WaterMarkCorner corner, Color color, float fontSize) throws Exception {
        Bitmap srcBitmap = loadBitmap(path);
        // A decoded bitmap is not necessarily mutable, so a mutable ARGB_8888 copy is made for the
        // Canvas and the original is freed at once.
        Bitmap bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        srcBitmap.recycle();

        addWatermark(bitmap, marks, corner, color, fontSize);

        // Overwrites the source path, using its extension for the format.
        saveBitmap(bitmap, path);
        bitmap.recycle();
        return true;
    }

    /**
     * 输出水印图片
     *
     * @param bitmap    原始图
     * @param marks     水印文字
     * @param corner    水印位置
     * @param color     水印颜色
     * @param fontSize  水印尺寸 -1 表示自动计算
     */
    public static Bitmap addWatermark(Bitmap bitmap, String[] marks, WaterMarkCorner corner, Color color, float fontSize) {
        // Draws onto bitmap itself, which must be mutable for the Canvas, and returns the same
        // instance.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Canvas cv = new Canvas(bitmap);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

        // Auto size is 18 px for each started 800 px of the shorter side. For 1080x1920,
        // ceil(1080/800) is 2, giving 36; any shorter side up to 800 gives 18.
        if (fontSize == -1) {
            // 计算字体大小
            int n = (w > h ? h : w);
            double scale = (n * 1.0 / 800);
            scale = Math.ceil(scale);
            fontSize = (int) (18 * scale);
        }
        textPaint.setTextSize(fontSize);

        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // Color.toArgb is only available from API 26. Below that, or when color is null, the text
        // is red with alpha 200.
        if (color != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            textPaint.setColor(color.toArgb());
        } else {
            textPaint.setARGB(200, 255, 0, 0);
        }

        int margin = 10;

        // Line height spans the font's top to bottom metrics, rounded up, and is the step between
        // baselines.
        float fontHeight = (float) Math.ceil(fm.bottom - fm.top);
        float fontWidth = getFontAvgWidth(textPaint);

        // Lines are wrapped to the width and trimmed to the height before placement, so each
        // corner branch draws only what fits.
        String[] lines = clipWatermarkText(marks, fontWidth, fontHeight, w, h, margin);

        if (corner == null) {
            corner = WaterMarkCorner.BottomLeft;
        }
        if (WaterMarkCorner.TopLeft.equals(corner)) {
            float x = margin;
            // Adding -ascent moves the first baseline down, so the glyph tops sit at the margin
            // instead of above it.
            float y = margin + (-fm.ascent);
            for (int i = 0, size = lines.length; i < size; i++) {
                cv.drawText(lines[i], x, y, textPaint);
                y += fontHeight;
            }
            cv.save();
            cv.restore();
        } else if (WaterMarkCorner.TopRight.equals(corner)) {
            float y = margin + (-fm.ascent);
            for (int i = 0, size = lines.length; i < size; i++) {
                // The right edge uses average glyph width times character count as each line's
                // width. Ten characters at 20 px start at w - 10 - 200.
                float x = (w - margin) - (fontWidth * lines[i].length());
                cv.drawText(lines[i], x, y, textPaint);
                y += fontHeight;
            }
            cv.save();
            cv.restore();
        } else if (WaterMarkCorner.BottomRight.equals(corner)) {
            // The block's top is h minus the total line height, so the last line ends at the
            // bottom edge with no margin. With 3 lines of 40 px on a 1000 px image, the first
            // baseline is 880 - ascent.
            float y = h - lines.length * fontHeight + (-fm.ascent);
            for (int i = 0, size = lines.length; i < size; i++) {
                float x = (w - margin) - (fontWidth * lines[i].length());
                cv.drawText(lines[i], x, y, textPaint);
                y += fontHeight;
            }
            cv.save();
            cv.restore();
        } else {
            // BottomLeft and any other corner value end up here.
            float x = margin;
            float y = h - lines.length * fontHeight + (-fm.ascent);
            for (int i = 0, size = lines.length; i < size; i++) {
                cv.drawText(lines[i], x, y, textPaint);
                y += fontHeight;
            }
            cv.save();
            cv.restore();
        }
        return bitmap;
    }



    /**
     * Same flow as the corner overload: decode, copy to a mutable ARGB_8888 bitmap, draw, then
     * overwrite path.
     */
    public static boolean addWatermark(String path, String[] marks, float x, float y, Color color, float fontSize) throws Exception {
        Bitmap srcBitmap = loadBitmap(path);
        Bitmap bitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
        srcBitmap.recycle();

        addWatermark(bitmap, marks, x, y, color, fontSize);

        saveBitmap(bitmap, path);
        bitmap.recycle();
        return true;
    }


    /**
     * 输出水印图片
     *
     * @param target    原始图
     * @param marks     水印文字
     * @param x         x轴位置 -1 表示自动
     * @param y         y轴位置 -1 表示自动
     * @param color     水印颜色
     * @param fontSize  水印尺寸 -1 表示自动计算
     */
    public static Bitmap addWatermark(Bitmap target, String[] marks, float x, float y, Color color, float fontSize) {
        int w = target.getWidth();
        int h = target.getHeight();

        Canvas cv = new Canvas(target);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);

        int n = (w > h ? h : w);
        double scale = (n * 1.0 / 800);
        scale = Math.ceil(scale);

        // Same auto size rule as the corner overload: 18 px for each started 800 px of the shorter
        // side.
        if (fontSize == -1) {
            // 计算字体大小
            fontSize = (int) (18 * scale);
        }

        int margin = 10;
        textPaint.setTextSize(fontSize);

        Paint.FontMetrics fm = textPaint.getFontMetrics();

        if (color != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            textPaint.setColor(color.toArgb());
        } else {
            textPaint.setARGB(200, 255, 0, 0);
        }

        float fontHeight = (float) Math.ceil(fm.bottom - fm.top);
        float fontWidth = getFontAvgWidth(textPaint);

        String[] lines = clipWatermarkText(marks, fontWidth, fontHeight, w, h, margin);

        // A caller's y is the top of the text block and is shifted down to the first baseline. A y
        // of -1 places the block flush with the bottom edge, as the bottom corners do.
        if (y == -1) {
            y = h - lines.length * fontHeight + (-fm.ascent);
        } else {
            y += (-fm.ascent);
        }

        // A value of -1 means the left margin. Every line shares this x, so all lines are
        // left-aligned.
        if (x == -1) {
            x = margin;
        }

        for (int i = 0, size = lines.length; i < size; i++) {
            cv.drawText(lines[i], x, y, textPaint);
            y += fontHeight;
        }
        cv.save();
        cv.restore();

        return target;
    }


    /**
     * Wraps each mark into pieces whose estimated width, characters times fontWidth, fits in width
     * minus both margins. It then drops trailing lines until the block fits in height minus both
     * margins.
     */
    private static String[] clipWatermarkText(String[] lines, float fontWidth, float fontHeight, int width, int height, int margin) {
        List<String> list = new ArrayList<>();
        for (int i = 0, len = lines.length; i < len; i++) {
            String str = lines[i];
            // 计算文本宽度
            int index = str.length();
            // Shortens the candidate one character at a time until it fits, emits that prefix and
            // repeats on the rest. With 20 px glyphs and width 220, the usable 200 px holds 10
            // characters, so 25 characters give lines of 10, 10 and 5. If a single character is
            // too wide, index reaches 0 and the rest of that mark is dropped. An empty mark adds
            // no line.
            while (index > 0) {
                float w = index * fontWidth;
                if (w <= (width - (2 * margin))) {
                    list.add(str.substring(0, index));
                    if (index < str.length()) {
                        str = str.substring(index);
                        index = str.length();
                    } else {
                        break;
                    }
                } else {
                    index--;
                }
            }
        }
        // 计算文本高度
        while (list.size() * fontHeight > height - 2 * margin) {
            list.remove(list.size() - 1);
        }
        return list.toArray(new String[0]);
    }

    /**
     * Returns the average advance per character of a fixed four-character sample at the paint's
     * current size, so call it after setTextSize. Wrapping and right alignment multiply this by
     * character counts.
     */
    public static float getFontAvgWidth(Paint paint) {
        String text = "我是张三";
        // 测量文本宽度
        float w = paint.measureText(text);
        return w / text.length();
    }

}
