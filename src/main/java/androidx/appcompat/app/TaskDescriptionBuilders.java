package androidx.appcompat.app;

import android.app.ActivityManager;

/**
 * Task description builder for API 33 and above.
 */
public final class TaskDescriptionBuilders {
    private TaskDescriptionBuilders() {
    }

    /** A builder with color as the primary colour. */
    public static ActivityManager.TaskDescription.Builder withPrimaryColor(int color) {
        return new ActivityManager.TaskDescription.Builder().setPrimaryColor(color);
    }
}
