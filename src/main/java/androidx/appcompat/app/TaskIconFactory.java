package androidx.appcompat.app;

import android.graphics.Bitmap;

/**
 * Task icon for API 33 and above.
 */
public final class TaskIconFactory {
    private static final int ICON_SIZE = 48;

    private TaskIconFactory() {
    }

    /** A square icon filled with color. */
    public static Bitmap createFilledIcon(int color) {
        Bitmap icon = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        return icon;
    }
}
