// Stand-in for the Flutter embedding (no Flutter engine here): an in-process engine with a Dart
// side, a platform-view registry and plugins.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewRegistry;

/** One engine: its Dart side, platform views and plugins. */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry;
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        platformViewRegistry = new PlatformViewRegistry(context);
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), dartExecutor, platformViewRegistry));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Detaches every plugin from the activity and the engine. */
    public void destroy() {
        plugins.removeAll();
    }
}
