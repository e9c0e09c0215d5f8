/*
 * Serves as both a channel message handler and a channel reply. Each call is routed to a static
 * helper picked by caseIndex, on the generated host, Flutter or PigeonApi companion type that
 * apiTarget is cast to. Message indices and reply indices form separate sets, so an index used in
 * the wrong role lands in the other switch's default. Both fields are final, so each instance
 * stays bound to one route.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class MultiApiMessageHandler implements BasicMessageChannel.MessageHandler<Object>, BasicMessageChannel.Reply<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    /**
     * Untyped because the type it needs varies per index. The cast in each case throws
     * ClassCastException if the object does not match.
     */
    public final Object apiTarget;

    public MultiApiMessageHandler(Object api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.apiTarget = api;
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Cases are not in numeric order, but Java matches by value, so their order has no effect.
        // Indices 3, 5, 6, 9, 13, 21, 22 and any others not listed fall to the default
        // PigeonApiCaptureRequestOptions route.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.AnalyzerHostApi.a((GeneratedCameraXLibrary.AnalyzerHostApi) apiTarget, message, reply); return;
            case 1: GeneratedCameraXLibrary.Camera2CameraControlHostApi.b((GeneratedCameraXLibrary.Camera2CameraControlHostApi) apiTarget, message, reply); return;
            case 2: GeneratedCameraXLibrary.Camera2CameraInfoHostApi.b((GeneratedCameraXLibrary.Camera2CameraInfoHostApi) apiTarget, message, reply); return;
            // Indices 24 to 28 and the default use PigeonApi companion helpers. All other listed
            // indices call static methods nested in GeneratedCameraXLibrary.
            case 24: PigeonApiAnalyzer.Companion.a(((PigeonApiAnalyzer) apiTarget), message, reply); return;
            case 25: PigeonApiCamera2CameraInfo.Companion.b(((PigeonApiCamera2CameraInfo) apiTarget), message, reply);  return;
            case 26: PigeonApiCameraCharacteristics.Companion.c(((PigeonApiCameraCharacteristics) apiTarget), message, reply);  return;
            case 27: PigeonApiCameraSelector.Companion.a(((PigeonApiCameraSelector) apiTarget), message, reply); return;
            case 7: GeneratedCameraXLibrary.CameraInfoHostApi.a((GeneratedCameraXLibrary.CameraInfoHostApi) apiTarget, message, reply); return;
            case 8: GeneratedCameraXLibrary.CameraSelectorHostApi.b((GeneratedCameraXLibrary.CameraSelectorHostApi) apiTarget, message, reply); return;
            case 11: GeneratedCameraXLibrary.ImageCaptureHostApi.a((GeneratedCameraXLibrary.ImageCaptureHostApi) apiTarget, message, reply); return;
            case 12: GeneratedCameraXLibrary.ImageProxyHostApi.a((GeneratedCameraXLibrary.ImageProxyHostApi) apiTarget, message, reply); return;
            case 10: GeneratedCameraXLibrary.FocusMeteringActionHostApi.a((GeneratedCameraXLibrary.FocusMeteringActionHostApi) apiTarget, message, reply); return;
            case 14: GeneratedCameraXLibrary.LiveDataHostApi.c((GeneratedCameraXLibrary.LiveDataHostApi) apiTarget, message, reply); return;
            case 16: GeneratedCameraXLibrary.ObserverHostApi.a((GeneratedCameraXLibrary.ObserverHostApi) apiTarget, message, reply); return;
            case 17: GeneratedCameraXLibrary.PendingRecordingHostApi.a((GeneratedCameraXLibrary.PendingRecordingHostApi) apiTarget, message, reply); return;
            case 18: GeneratedCameraXLibrary.QualitySelectorHostApi.b((GeneratedCameraXLibrary.QualitySelectorHostApi) apiTarget, message, reply); return;
            case 19: GeneratedCameraXLibrary.RecordingHostApi.d((GeneratedCameraXLibrary.RecordingHostApi) apiTarget, message, reply); return;
            case 20: GeneratedCameraXLibrary.ResolutionFilterHostApi.a((GeneratedCameraXLibrary.ResolutionFilterHostApi) apiTarget, message, reply); return;
            case 23: GeneratedCameraXLibrary.VideoCaptureHostApi.b((GeneratedCameraXLibrary.VideoCaptureHostApi) apiTarget, message, reply); return;
            case 28: PigeonApiCameraSize.Companion.a(((PigeonApiCameraSize) apiTarget), message, reply); return;
            // Although the default is written before cases 15 and 4, it still catches only
            // unmatched indices, so 15 and 4 keep their own routes.
            default: PigeonApiCaptureRequestOptions.Companion.a(((PigeonApiCaptureRequestOptions) apiTarget), message, reply); return;
            case 15: GeneratedCameraXLibrary.MeteringPointHostApi.b((GeneratedCameraXLibrary.MeteringPointHostApi) apiTarget, message, reply); return;
            case 4: GeneratedCameraXLibrary.CameraControlHostApi.c((GeneratedCameraXLibrary.CameraControlHostApi) apiTarget, message, reply); return;
        }

    }

    /**
     * Called when Flutter answers a message sent from this side. The answer is forwarded
     * unchanged, with apiTarget cast to the matching FlutterApi Reply type.
     */
    @Override
    public void reply(Object reply) {
        // Reply indices 3, 5, 6, 9, 13 and 21 are exactly the gaps in onMessage. Every other
        // index, including 22, reaches VideoCaptureFlutterApi.
        switch (caseIndex) {
            case 3: GeneratedCameraXLibrary.CameraControlFlutterApi.a(((GeneratedCameraXLibrary.CameraControlFlutterApi.Reply) apiTarget), reply); return;
            case 5: GeneratedCameraXLibrary.CameraFlutterApi.a(((GeneratedCameraXLibrary.CameraFlutterApi.Reply) apiTarget), reply); return;
            case 6: GeneratedCameraXLibrary.CameraInfoFlutterApi.a(((GeneratedCameraXLibrary.CameraInfoFlutterApi.Reply) apiTarget), reply); return;
            case 9: GeneratedCameraXLibrary.CameraStateFlutterApi.a(((GeneratedCameraXLibrary.CameraStateFlutterApi.Reply) apiTarget), reply); return;
            case 13: GeneratedCameraXLibrary.JavaObjectFlutterApi.a(((GeneratedCameraXLibrary.JavaObjectFlutterApi.Reply) apiTarget), reply); return;
            case 21: GeneratedCameraXLibrary.SystemServicesFlutterApi.a(((GeneratedCameraXLibrary.SystemServicesFlutterApi.Reply) apiTarget), reply); return;
            default: GeneratedCameraXLibrary.VideoCaptureFlutterApi.a(((GeneratedCameraXLibrary.VideoCaptureFlutterApi.Reply) apiTarget), reply); return;

        }
    }
}
