package androidx.appcompat.app;

import android.graphics.Bitmap;

/**
 * Task icon for API 33 and above.
 */
public final class q_2 {
    private static final int ICON_SIZE = 48;

    private q_2() {
    }

    /** A square icon filled with color. */
    public static Bitmap c(int color) {
        Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        return icon;
    }
}
