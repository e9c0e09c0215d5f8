/*
 * Shows recorded video for one sn inside a Flutter platform view. The constructor stacks two
 * texture views, one for codec 1 and one for any other codec. It opens a P2PRecordConnect for the
 * sn with this view as its callback, and registers that connection with PlayerViewPlugin for
 * foreground notices. Frames then arrive through onRecordVideoData, which shows the matching
 * texture view and hands it each frame, until dispose unregisters and cleans up the connection.
 */
package com.tortavo.lemon.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tortavo.Util.P2PLiveConnect;
import com.tortavo.Util.P2PRecordConnect;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONException;

public class RecordPlayerView implements PlatformView, P2PRecordConnect.RecordCallback {

    final static String TAG = "RecordPlayerView";
    private final FrameLayout frameLayout;

    private P2PRecordConnect p2pManager;
    private final PlayerTextureView h264TextureView;
    private final PlayerTextureView h265TextureView;

    /**
     * Starts at -1, so the first frame with any other codec sets the visibility of both texture
     * views.
     */
    private Integer decoderType = -1;
    Context context;

    public RecordPlayerView(
            FlutterPlugin.FlutterPluginBinding binding,
            String sn, int width, int height) throws JSONException {

        this.context = binding.getApplicationContext();

        // Create container FrameLayout
        frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        // Setup texture views
        h264TextureView = new PlayerTextureView(context, 1);
        h265TextureView = new PlayerTextureView(context, 0);

        // Add views to container
        frameLayout.addView(h264TextureView);
        frameLayout.addView(h265TextureView);

        // Initialize P2P connection
        p2pManager = new P2PRecordConnect(binding.getBinaryMessenger(), sn);
        p2pManager.addRecordVideoCallback(this);

        PlayerViewPlugin.registerP2PConnection(p2pManager);
    }

    @Override
    public View getView() {
        return frameLayout;
    }

    @Override
    public void dispose() {
        // The null check turns a second dispose into a no-op for the connection.
        if (p2pManager != null) {
            PlayerViewPlugin.unregisterP2PConnection(this.p2pManager);
            p2pManager.cleanup();
            p2pManager = null;
        }
        context = null;
    }

    @Override
    public void onRecordVideoData(byte[] data, int length, int codec) {
        // Visibility changes only when the codec differs from the previous frame's codec, with the
        // Integer field unboxed for the comparison. Codec 1 shows the h264 view; any other value
        // shows the h265 view.
        if (decoderType != codec) {
            decoderType = codec;
            if (decoderType == 1) {
                h264TextureView.setVisibility(View.VISIBLE);
                h265TextureView.setVisibility(View.GONE);
            } else {
                h264TextureView.setVisibility(View.GONE);
                h265TextureView.setVisibility(View.VISIBLE);
            }
        }
        decodeVideoFrameData(data, length, codec);
    }

    @Override
    public void changeRecordStreamType() {
    }

    @Override
    public void pauseRecordPlayer() {
    }

    @Override
    public void onRecordVideoSizeUpdate(int width, int height) {
    }

    @Override
    public void onRecordVideoSnapImage(String path, P2PLiveConnect.SnapImageCallback snapImageCallback) {
        // Both views start visible, so before the first frame the h264 view is the one saved. If
        // neither view is visible, nothing is saved and the snapshot callback is never passed on.
        if (h264TextureView.getVisibility() == View.VISIBLE)
            h264TextureView.saveTextureViewContent(path, snapImageCallback);
        else if (h265TextureView.getVisibility() == View.VISIBLE)
            h265TextureView.saveTextureViewContent(path, snapImageCallback);
    }

    @Override
    public void clearRecordVideoCache() {
    }

    /**
     * Routes by the same rule as onRecordVideoData: type 1 goes to the h264 view, and every other
     * value goes to the h265 view.
     */
    public void decodeVideoFrameData(byte[] data, int length, int videoType) {
        if (videoType == 1)
            h264TextureView.decodeVideoFrameData(data, length, videoType);
        else
            h265TextureView.decodeVideoFrameData(data, length, videoType);
    }

}
