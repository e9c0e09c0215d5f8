/*
 * Registers the player view factory with Flutter under the view type android_player_view and keeps
 * process-wide sets of active P2P connections of three kinds. Player views add their connection
 * when built and remove it when disposed. handleAppForeground forwards a foreground notice to
 * every connection still in the sets. The factory needs the engine binding, so onAttachedToEngine
 * must run before onAttachedToActivity.
 */
package com.tortavo.lemon.view;

import android.util.Log;

import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PRadarConnect;
import com.tortavo.Util.P2PRecordConnect;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PlayerViewPlugin implements FlutterPlugin, ActivityAware {
    private static final String TAG = "PlayerViewPlugin";
    private static final String VIEW_TYPE_ID = "android_player_view";

    /**
     * Static, so every plugin instance shares these sets. Copy-on-write lets handleAppForeground
     * iterate while other threads register or unregister, and being sets they ignore duplicate
     * registrations.
     */
    private static final Set<P2PLiveConnect> activeLiveConnections = new CopyOnWriteArraySet<>();
    private static final Set<P2PRadarConnect> activeRadarConnections = new CopyOnWriteArraySet<>();
    private static final Set<P2PRecordConnect> activeRecordConnections = new CopyOnWriteArraySet<>();

    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    private ActivityPluginBinding activityPluginBinding;
    private PlayerViewFactory playerViewFactory;

    private void cleanupActivityResources() {
        activityPluginBinding = null;
    }

    /**
     * Also clears the static sets, which drops connections registered through any plugin instance.
     */
    private void cleanupResources() {
        cleanupActivityResources();
        playerViewFactory = null;
        activeLiveConnections.clear();
        activeRadarConnections.clear();
        activeRecordConnections.clear();
    }

    /**
     * Each connection is called inside its own try block, so a failing connection is logged and
     * the rest of all three sets are still notified.
     */
    public static void handleAppForeground() {
        for (P2PLiveConnect connection : activeLiveConnections) {
            try {
                connection.onAppForeground();
            } catch (Exception e) {
                Log.e(TAG, "Error handling foreground for Live connection", e);
            }
        }

        for (P2PRadarConnect connection : activeRadarConnections) {
            try {
                connection.onAppForeground();
            } catch (Exception e) {
                Log.e(TAG, "Error handling foreground for Radar connection", e);
            }
        }

        for (P2PRecordConnect connection : activeRecordConnections) {
            try {
                connection.onAppForeground();
            } catch (Exception e) {
                Log.e(TAG, "Error handling foreground for Record connection", e);
            }
        }
    }

    /**
     * A null connection is ignored here and in each overload below.
     */
    public static void registerP2PConnection(P2PLiveConnect connection) {
        if (connection != null) {
            activeLiveConnections.add(connection);
        }
    }

    public static void registerP2PConnection(P2PRadarConnect connection) {
        if (connection != null) {
            activeRadarConnections.add(connection);
        }
    }

    public static void registerP2PConnection(P2PRecordConnect connection) {
        if (connection != null) {
            activeRecordConnections.add(connection);
        }
    }

    public static void unregisterP2PConnection(P2PLiveConnect connection) {
        if (connection != null) {
            activeLiveConnections.remove(connection);
        }
    }

    public static void unregisterP2PConnection(P2PRadarConnect connection) {
        if (connection != null) {
            activeRadarConnections.remove(connection);
        }
    }

    public static void unregisterP2PConnection(P2PRecordConnect connection) {
        if (connection != null) {
            activeRecordConnections.remove(connection);
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.flutterPluginBinding = binding;
    }

    /**
     * Runs the full cleanup but keeps the stored engine binding.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        cleanupResources();
    }

    /**
     * If the engine binding is still null, the resulting exception is caught and logged, and no
     * factory is registered.
     */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        try {
            activityPluginBinding = binding;

            playerViewFactory = new PlayerViewFactory(flutterPluginBinding);
            flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE_ID, playerViewFactory);
        } catch (Exception e) {
            Log.e(TAG, "Failed to register view factory", e);
        }
    }

    @Override
    public void onDetachedFromActivity() {
        cleanupActivityResources();
    }

    /**
     * Only the activity binding is replaced; the factory registered at first attach stays in
     * place.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activityPluginBinding = binding;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        cleanupActivityResources();
    }

}
