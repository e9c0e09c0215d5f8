package androidx.appcompat.app;

import android.app.ActivityManager;

/**
 * Task description builder for API 33 and above.
 */
public final class p_2 {
    private p_2() {
    }

    /** A builder with color as the primary colour. */
    public static ActivityManager.TaskDescription.Builder d(int color) {
        return new ActivityManager.TaskDescription.Builder().setPrimaryColor(color);
    }
}
