package androidx.appcompat.app;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Task description colours for API 33 and above.
 */
public final class o_2 {
    private o_2() {
    }

    /** The app's main colour. */
    public static int a() {
        return Color.RED;
    }

    /** The colour of an icon made by TaskIconFactory.createFilledIcon. */
    public static int b(Bitmap icon) {
        return icon.getPixel(0, 0);
    }
}
