// Stands in for Android's GIF decoder (android.graphics.Movie), which Robolectric does not implement: it reads
// the GIF's size and frame delays from the stream and draws nothing (there is no renderer here).
package fox.android;

import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class ShadowMovie {
    private int width;
    private int height;
    private int duration;

    @Implementation
    protected static Movie decodeStream(InputStream in) {
        byte[] b;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            b = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        if (b.length < 10 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            return null;
        }
        // a non-zero handle that no native code reads: every native member is shadowed here
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.width = word(b, 6);
        shadow.height = word(b, 8);
        // graphic control extensions: 0x21 0xF9 0x04 flags delay(1/100 s)
        for (int i = 13; i + 5 < b.length; i++) {
            if (b[i] == 0x21 && (b[i + 1] & 0xFF) == 0xF9 && b[i + 2] == 4) {
                shadow.duration += word(b, i + 4) * 10;
            }
        }
        return movie;
    }

    private static int word(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }

    @Implementation
    protected boolean setTime(int time) {
        return true;
    }

    /**
     * Draws nothing, unlike Android's Movie, which draws the current frame onto the canvas at x,
     * y.
     */
    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
    }

    @Implementation
    protected static void nativeDestructor(long nativeMovie) {
    }
}
