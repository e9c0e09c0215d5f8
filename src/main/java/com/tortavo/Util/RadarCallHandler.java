/*
 * Adapts one P2PRadarConnect to two callback interfaces. Flutter method-channel calls go to
 * handleChannelCall together with their result, and microphone buffers from
 * AudioRecorderWithEchoCancellation go to handleMicAudioData unchanged. The class keeps no state
 * of its own besides the connection.
 */
package com.tortavo.Util;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class RadarCallHandler implements MethodChannel.MethodCallHandler, AudioRecorderWithEchoCancellation.AudioCallback {
    public final P2PRadarConnect connect;

    public RadarCallHandler(P2PRadarConnect radarConnect) {
        this.connect = radarConnect;
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        this.connect.handleChannelCall(methodCall, result);
    }

    @Override // com.tortavo.Util.AudioRecorderWithEchoCancellation.AudioCallback
    public void onMicAudioData(byte[] data) {
        this.connect.handleMicAudioData(data);
    }
}
