package androidx.appcompat.app;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Task description colours for API 33 and above.
 */
public final class TaskDescriptionColors {
    private TaskDescriptionColors() {
    }

    /** The app's main colour. */
    public static int mainColor() {
        return Color.RED;
    }

    /** The colour of an icon made by TaskIconFactory.createFilledIcon. */
    public static int iconColor(Bitmap icon) {
        return icon.getPixel(0, 0);
    }
}
