/*
 * Adds the player view plugin to a Flutter engine's plugin set; any exception from building or
 * adding it is logged, so registerWith returns normally without that plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.NonNull;

import com.tortavo.lemon.view.PlayerViewPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins on the engine.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add(new PlayerViewPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin android_player_view, com.tortavo.lemon.view.PlayerViewPlugin", e);
        }
    }
}
