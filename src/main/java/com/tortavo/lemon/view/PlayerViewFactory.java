/*
 * Builds the native player views requested from Flutter, reading creation arguments decoded by
 * JSONMessageCodec. create validates the arguments, then picks a live or a recorded player for the
 * given sn. On bad input it logs the error and returns a recorded player in place of the requested
 * one.
 */
package com.tortavo.lemon.view;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.JSONMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerViewFactory extends PlatformViewFactory {

    private final FlutterPlugin.FlutterPluginBinding flutterPluginBinding;

    private static final String TAG = "PlayerViewFactory";
    private static final String PARAM_SN = "sn";
    private static final String PARAM_HEIGHT = "height";
    private static final String PARAM_WIDTH = "width";
    private static final String PARAM_IS_LIVE = "live";

    public PlayerViewFactory(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        super(JSONMessageCodec.INSTANCE);
        this.flutterPluginBinding = flutterPluginBinding;
    }

    /**
     * A JSONException thrown while constructing either player is caught as well, so it also ends
     * in the fallback view; other exceptions propagate to the caller.
     */
    @Override
    public PlatformView create(Context context, int viewId, Object args) {

        try {

            if (!(args instanceof JSONObject)) {
                throw new IllegalArgumentException("Arguments must be a JSONObject");
            }
            JSONObject json = (JSONObject) args;
            validateParameters(json);

            String sn = json.getString(PARAM_SN);
            int height = json.getInt(PARAM_HEIGHT);
            int width = json.getInt(PARAM_WIDTH);
            boolean live = json.getBoolean(PARAM_IS_LIVE);

            return createPlayerView(sn, width, height, live);

        } catch (IllegalArgumentException | JSONException e) {
            Log.e(TAG, "Error creating platform view", e);
            return createFallbackView();
        }
    }

    /**
     * All four keys are checked for presence before any value is read, so a missing key reports
     * which one is absent rather than failing inside getString or getInt. A blank sn, such as
     * spaces only, and a zero or negative height or width raise IllegalArgumentException.
     */
    private void validateParameters(JSONObject json) throws JSONException {
        if (!json.has(PARAM_SN)) {
            throw new JSONException("Required parameter '" + PARAM_SN + "' is missing");
        }
        if (!json.has(PARAM_HEIGHT) || !json.has(PARAM_WIDTH)) {
            throw new JSONException("Required dimension parameters are missing");
        }
        if (!json.has(PARAM_IS_LIVE)) {
            throw new JSONException("Required parameter '" + PARAM_IS_LIVE + "' is missing");
        }

        String sn = json.getString(PARAM_SN);
        if (sn == null || sn.trim().isEmpty()) {
            throw new IllegalArgumentException("SN parameter cannot be empty");
        }

        int height = json.getInt(PARAM_HEIGHT);
        int width = json.getInt(PARAM_WIDTH);
        if (height <= 0 || width <= 0) {
            throw new IllegalArgumentException("Dimensions must be positive values");
        }
    }

    /**
     * The live player takes only the sn; width and height are passed to the recorded player alone.
     */
    private PlatformView createPlayerView(String sn, int width, int height, boolean isLive)
            throws JSONException {
        return isLive
                ? new LivePlayerView(flutterPluginBinding, sn)
                : new RecordPlayerView(flutterPluginBinding, sn, width, height);
    }

    /**
     * Uses the sn "fallback" with a 0 by 0 size. If even that constructor fails, the error is
     * rethrown unchecked because create has no other view to return.
     */
    private PlatformView createFallbackView() {
        try {
            return new RecordPlayerView(flutterPluginBinding, "fallback", 0, 0);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create fallback view", e);
            throw new RuntimeException("Failed to create platform view and fallback view", e);
        }
    }
}
