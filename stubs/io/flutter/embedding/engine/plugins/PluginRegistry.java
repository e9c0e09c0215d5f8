// Stand-in for the Flutter embedding (no Flutter engine here): the engine's plugins, with their
// engine and activity bindings.
package io.flutter.embedding.engine.plugins;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.List;

/** Plugins added to one engine. */
public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding pluginBinding) {
        this.pluginBinding = pluginBinding;
    }

    /** Attaches the plugin to the engine, and to the activity if one is attached. */
    public void add(FlutterPlugin plugin) {
        // Duplicates are found by equals here, while Flutter's registry keys plugins by class, so
        // a second instance of an already added plugin class is skipped there but attached here.
        if (plugins.contains(plugin)) {
            return;
        }
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) {
            return;
        }
        activityBinding = null;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
    }

    public void removeAll() {
        detachFromActivity();
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
