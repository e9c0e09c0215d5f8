// Stand-in for the Flutter embedding (no Flutter engine here): a plugin's activity binding.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** The activity an ActivityAware plugin is attached to. */
public class ActivityPluginBinding {
    private final Activity activity;

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
