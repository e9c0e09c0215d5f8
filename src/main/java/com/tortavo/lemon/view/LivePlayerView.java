/*
 * Shows a live stream in a Flutter platform view by stacking two PlayerTextureView instances in
 * one FrameLayout: one built with type 1 for H.264 and one with type 0 for H.265. Frames arrive
 * through the P2PLiveConnect callback. onLiveVideoData shows the view that matches the frame type,
 * hides the other, and hands the frame to that view's decode queue. Snapshots go to whichever view
 * is visible. Recording starts on the view picked by the last frame type and stops on that same
 * view. The connection is registered with PlayerViewPlugin at construction and unregistered in
 * dispose.
 */
package com.tortavo.lemon.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tortavo.Util.P2PLiveConnect;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONException;

public class LivePlayerView implements PlatformView, P2PLiveConnect.LiveCallback {

    static final String TAG = "LivePlayerView";

    private final PlayerTextureView h264TextureView;
    private final PlayerTextureView h265TextureView;

    /** The view that the running recording was started on. */
    private PlayerTextureView recordView;

    private final FrameLayout frameLayout;

    /**
     * Holds the last frame type seen. Starting at -1 means the first frame, whatever its type,
     * sets the visibility of both views.
     */
    private Integer decoderType = -1;

    Context context;

    private P2PLiveConnect p2pManager;

    public LivePlayerView(FlutterPlugin.FlutterPluginBinding flutterPluginBinding, String id) throws JSONException {

        context = flutterPluginBinding.getApplicationContext();

        frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.FILL_HORIZONTAL));

        h264TextureView = new PlayerTextureView(context, 1);
        h265TextureView = new PlayerTextureView(context, 0);

        // Both views start VISIBLE, so until the first frame arrives the H.264 view is the one
        // picked for snapshots.
        frameLayout.addView(h264TextureView);
        frameLayout.addView(h265TextureView);

        p2pManager = new P2PLiveConnect(flutterPluginBinding.getBinaryMessenger(), id);
        p2pManager.addLiveVideoCallback(this);

        PlayerViewPlugin.registerP2PConnection(p2pManager);


    }

    /**
     * Type 1 goes to the H.264 view, and every other value, not just 0, goes to the H.265 view.
     */
    public void decodeVideoFrameData(byte[] data, int frameType, long timestamp) {
        if (frameType == 1) {
            h264TextureView.decodeVideoFrameData(data, frameType, timestamp);
        } else {
            h265TextureView.decodeVideoFrameData(data, frameType, timestamp);
        }
    }

    @Override
    public void dispose() {
        // The null check and the reset to null make a second dispose call leave the connection
        // alone.
        if (p2pManager!=null){
            PlayerViewPlugin.unregisterP2PConnection(p2pManager);
            p2pManager.cleanup();
            p2pManager = null;
        }
        context = null;
    }

    @Override
    public View getView() {
        return frameLayout;
    }

    @Override
    public void onLiveVideoData(byte[] data, int frameType, long timestamp) {


        // Visibility changes only when the type changes, so a steady stream of one type does no
        // view work per frame.
        if (decoderType != frameType) {
            decoderType = frameType;
            if (decoderType == 1){
                h264TextureView.setVisibility(View.VISIBLE);
                h265TextureView.setVisibility(View.GONE);
            } else {
                h264TextureView.setVisibility(View.GONE);
                h265TextureView.setVisibility(View.VISIBLE);
            }
        }

        decodeVideoFrameData(data, frameType, timestamp);


    }


    @Override
    public void onVideoSizeUpdate(int width, int height) {

    }

    @Override
    public void changeStreamType() {

    }

    @Override
    public void clearVideoCache() {

    }

    @Override
    public void onVideoSnapImage(String fileName, P2PLiveConnect.SnapImageCallback imageCallback) {


        if (h264TextureView.getVisibility() == View.VISIBLE){
            h264TextureView.saveTextureViewContent(fileName, imageCallback);
        } else if (h265TextureView.getVisibility() == View.VISIBLE){
            h265TextureView.saveTextureViewContent(fileName, imageCallback);
        }

    }

    @Override
    public void startRecord(String recordFilePath, String coverImagePath) {

        // Before any frame has arrived, decoderType is -1, which falls through to the H.265 view.
        if (decoderType == 1){
            recordView = h264TextureView;
            h264TextureView.startRecord(recordFilePath, coverImagePath);
        } else {
            recordView = h265TextureView;
            h265TextureView.startRecord(recordFilePath, coverImagePath);
        }

    }

    @Override
    public void stopRecord(P2PLiveConnect.SnapImageCallback imageCallback) {

        // Stop goes to the view that started the recording, even if the frame type changed since.
        if (recordView == h264TextureView){
            h264TextureView.stopRecord(imageCallback);
        } else {
            h265TextureView.stopRecord(imageCallback);
        }

    }

    @Override
    public void pauseLivePlayer() {

    }

    @Override
    public void resumeLivePlayer() {

    }

}
