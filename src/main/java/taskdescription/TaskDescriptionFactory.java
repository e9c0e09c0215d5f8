package taskdescription;

import android.app.ActivityManager;
import android.graphics.Color;

import com.tortavo.lemon.R;

/**
 * Task description for API 28 to 32: the launcher icon and the app's main colour.
 */
public final class TaskDescriptionFactory {
    private TaskDescriptionFactory() {
    }

    public static ActivityManager.TaskDescription create() {
        return new ActivityManager.TaskDescription(null, R.mipmap.ic_launcher, Color.RED);
    }
}
