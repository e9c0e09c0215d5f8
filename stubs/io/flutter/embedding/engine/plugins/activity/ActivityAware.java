// Stand-in for the Flutter embedding (no Flutter engine here): a plugin that wants its activity.
package io.flutter.embedding.engine.plugins.activity;

/** Told when the engine's activity attaches and detaches. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
