/*
 * Calls the image natives addWatermark, compressImage and mergeImages through the native proxy on
 * real bitmaps under native graphics mode. Each changed file is then decoded to check its pixels,
 * size, format or length. image() writes fixtures into the workspace as one solid colour or as
 * seeded noise. marked() counts the pixels in a rectangle that are not white, which locates a
 * watermark. BitmapUtil.compressImage is also called directly to check scaling and quality.
 */
package fox.core.natives;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import fox.core.ICallback;
import fox.core.resource.FileAccessor;
import fox.core.util.BitmapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageNativeTest extends NativeTestBase {

	private File image(String path, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
		File file = FileAccessor.get(APP).getWorkspaceFile(path);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Colour 0 means noise. The fixed seed gives the same opaque random pixels on each run,
		// and they keep the compressed file large.
		if (color == 0) {
			Random random = new Random(5);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					bitmap.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
				}
			}
		} else {
			bitmap.eraseColor(color);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 100, out);
		}
		return file;
	}

	/** Pixels that are no longer white in [x0,x1) x [y0,y1). */
	private static int marked(Bitmap b, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				n += b.getPixel(x, y) == Color.WHITE ? 0 : 1;
			}
		}
		return n;
	}

	@Test
	public void watermarkCompressAndMergeChangeTheFiles() throws Exception {
		File corner = image("img/corner.png", 200, 200, Color.WHITE, Bitmap.CompressFormat.PNG);
		JSONObject r = nat("addWatermark", "{path:'img/corner.png',watermarks:['WWWW'],fontSize:20,position:'TopLeft'}");
		assertEquals(r.toString(), ICallback.SUCCESS, r.getInt("code"));
		Bitmap b = BitmapFactory.decodeFile(corner.getPath());
		// TopLeft marks only the top-left 100x50 corner, and every pixel outside it stays white.
		assertTrue(marked(b, 0, 0, 100, 50) > 0);
		assertEquals(0, marked(b, 0, 50, 200, 200) + marked(b, 100, 0, 200, 50));

		File xy = image("img/xy.png", 200, 200, Color.WHITE, Bitmap.CompressFormat.PNG);
		r = nat("addWatermark", "{path:'img/xy.png',watermarks:['WWWW'],fontSize:20,x:120,y:150}");
		assertEquals(ICallback.SUCCESS, r.getInt("code"));
		b = BitmapFactory.decodeFile(xy.getPath());
		// With x:120 and y:150 the mark starts at that point, so only the area right of and below
		// it changes.
		assertTrue(marked(b, 120, 150, 200, 200) > 0);
		assertEquals(0, marked(b, 0, 0, 200, 150) + marked(b, 0, 150, 120, 200));

		File photo = image("img/photo.jpg", 300, 300, 0, Bitmap.CompressFormat.JPEG);
		// The noise keeps the 300x300 JPEG above 100 KB, so maxSize 40 cannot be met without real
		// compression.
		assertTrue(photo.length() > 100 * 1024);
		r = nat("compressImage", "{path:'img/photo.jpg',maxSize:40,format:'jpeg'}");
		// compressImage overwrites the source and answers its absolute path. maxSize is in KB,
		// checked as length/1024. The width stays 300, so the size came down through quality
		// alone.
		assertEquals(photo.getAbsolutePath(), r.getString("data"));
		assertTrue(photo.length() / 1024 <= 40);
		b = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(300, b.getWidth());

		image("img/red.png", 20, 10, Color.RED, Bitmap.CompressFormat.PNG);
		image("img/blue.jpg", 30, 15, Color.BLUE, Bitmap.CompressFormat.JPEG);
		// The sources are stacked vertically. The width is the widest source (30) and the height
		// is the sum of heights (10+15=25). The strip right of the 20-wide red image is white, and
		// blue starts at y=10. The target resolves against the root, not the workspace.
		r = nat("mergeImages", "{srcPaths:['img/red.png','img/blue.jpg'],targetPath:'out/merged.png'}");
		assertEquals(FileAccessor.get(APP).getRootFilePath("out/merged.png"), r.getString("data"));
		b = BitmapFactory.decodeFile(r.getString("data"));
		assertEquals(30, b.getWidth());
		assertEquals(25, b.getHeight());
		assertEquals(Color.RED, b.getPixel(5, 5));
		assertEquals(Color.WHITE, b.getPixel(25, 5));
		int p = b.getPixel(15, 20);
		assertTrue(Color.blue(p) > 200 && Color.red(p) < 50);
	}

	/** The first bytes of a file as text: RIFF (WEBP), \u00ff\u00d8 (JPEG), \u0089PNG. */
	private static String head(File file, int n) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the magic bytes compare as text.
		return new String(Files.readAllBytes(file.toPath()), 0, n, "ISO-8859-1");
	}

	@Test
	public void compressKeepsTheChosenFormatQualityAndSize() throws Exception {
		File noise = image("img/noise.png", 300, 300, 0, Bitmap.CompressFormat.PNG);
		JSONObject r = nat("compressImage", "{path:'img/noise.png',maxSize:40,format:'webp'}");
		assertEquals(ICallback.SUCCESS, r.getInt("code"));
		// Asking for webp rewrites the .png file in WEBP format under the same name.
		assertEquals("RIFF", head(noise, 4));
		assertTrue(noise.length() / 1024 <= 40);

		File big = image("img/big.png", 300, 200, 0, Bitmap.CompressFormat.PNG);
		// Bounded to 100x100, the 300x200 image comes out as 75x50, a quarter of each side.
		// Quality 30 keeps the file under half the size of the same bitmap at quality 100.
		BitmapUtil.compressImage(big.getPath(), Bitmap.CompressFormat.JPEG, 100, 100, 30);
		assertEquals("\u00ff\u00d8", head(big, 2));
		Bitmap b = BitmapFactory.decodeFile(big.getPath());
		assertEquals(75, b.getWidth());
		assertEquals(50, b.getHeight());
		ByteArrayOutputStream full = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 100, full);
		assertTrue(big.length() < full.size() / 2);
	}

	@Test
	public void emptyOrMissingPathsAnswerTheirErrors() throws Exception {
		// An empty path is treated like a path with no file.
		assertEquals("file not exist", nat("addWatermark", "{path:'',watermarks:['a']}").getString("message"));
		assertEquals("file not exist", nat("compressImage", "{path:''}").getString("message"));
		assertEquals("file not exist", nat("compressImage", "{path:'img/none.jpg',maxSize:1}").getString("message"));
		// srcPaths must be a non-empty array. Both [] and a plain string give the source error,
		// and that check comes before the missing target.
		assertEquals("source file not exist", nat("mergeImages", "{srcPaths:[],targetPath:'a.png'}").getString("message"));
		assertEquals("source file not exist", nat("mergeImages", "{srcPaths:'a.png',targetPath:'b.png'}").getString("message"));
		assertEquals("target file not exist", nat("mergeImages", "{srcPaths:['a.png']}").getString("message"));
	}
}
