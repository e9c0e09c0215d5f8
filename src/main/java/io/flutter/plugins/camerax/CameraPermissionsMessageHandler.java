/*
 * Plays three roles in one class: a channel message handler, a channel reply and a permissions
 * result callback. Each role routes to a static helper on a generated API type, chosen by
 * caseIndex. The untyped apiTarget is cast at call time to whatever type the selected case
 * expects, so whoever creates an instance must pair each index with a matching object. onMessage
 * and reply use separate index sets, while onResult ignores the index entirely.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class CameraPermissionsMessageHandler implements CameraPermissionsManager.ResultCallback, BasicMessageChannel.MessageHandler<Object>, BasicMessageChannel.Reply<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    /**
     * Held as Object because its real type depends on caseIndex. A wrong pairing shows up only as
     * a ClassCastException when a message, reply or result arrives, not at construction.
     */
    public final Object apiTarget;

    public CameraPermissionsMessageHandler(Object api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.apiTarget = api;
    }

    @Override
    public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Each listed index reaches its own handler. Any index not listed, such as 0 or 29, falls
        // to the default and casts apiTarget to PigeonApiCamera2CameraInfo.
        switch (caseIndex) {
            case 3: GeneratedCameraXLibrary.AspectRatioStrategyHostApi.a(((GeneratedCameraXLibrary.AspectRatioStrategyHostApi) apiTarget), message, reply); return;
            case 1: CameraXLibraryPigeonInstanceManagerApi.Companion.b(((CameraXLibraryPigeonInstanceManager) apiTarget), message, reply); return;
            case 5: GeneratedCameraXLibrary.Camera2CameraInfoHostApi.d((GeneratedCameraXLibrary.Camera2CameraInfoHostApi) apiTarget, message, reply); return;
            case 6: GeneratedCameraXLibrary.CameraHostApi.a((GeneratedCameraXLibrary.CameraHostApi) apiTarget, message, reply); return;
            case 7: GeneratedCameraXLibrary.CameraSelectorHostApi.a((GeneratedCameraXLibrary.CameraSelectorHostApi) apiTarget, message, reply); return;
            case 8: GeneratedCameraXLibrary.CaptureRequestOptionsHostApi.a((GeneratedCameraXLibrary.CaptureRequestOptionsHostApi) apiTarget, message, reply); return;
            case 9: GeneratedCameraXLibrary.DeviceOrientationManagerHostApi.a(((GeneratedCameraXLibrary.DeviceOrientationManagerHostApi) apiTarget), message, reply); return;
            case 12: GeneratedCameraXLibrary.ImageAnalysisHostApi.d((GeneratedCameraXLibrary.ImageAnalysisHostApi) apiTarget, message, reply); return;
            case 13: GeneratedCameraXLibrary.ImageProxyHostApi.b((GeneratedCameraXLibrary.ImageProxyHostApi) apiTarget, message, reply); return;
            case 14: GeneratedCameraXLibrary.JavaObjectHostApi.a((GeneratedCameraXLibrary.JavaObjectHostApi) apiTarget, message, reply); return;
            case 15: GeneratedCameraXLibrary.LiveDataHostApi.a((GeneratedCameraXLibrary.LiveDataHostApi) apiTarget, message, reply); return;
            case 16: GeneratedCameraXLibrary.MeteringPointHostApi.a((GeneratedCameraXLibrary.MeteringPointHostApi) apiTarget, message, reply); return;
            case 19: GeneratedCameraXLibrary.QualitySelectorHostApi.a((GeneratedCameraXLibrary.QualitySelectorHostApi) apiTarget, message, reply); return;
            case 20: GeneratedCameraXLibrary.RecorderHostApi.b((GeneratedCameraXLibrary.RecorderHostApi) apiTarget, message, reply); return;
            case 22: GeneratedCameraXLibrary.RecordingHostApi.b((GeneratedCameraXLibrary.RecordingHostApi) apiTarget, message, reply); return;
            case 23: GeneratedCameraXLibrary.ResolutionSelectorHostApi.a((GeneratedCameraXLibrary.ResolutionSelectorHostApi) apiTarget, message, reply); return;
            case 24: GeneratedCameraXLibrary.SystemServicesHostApi.b((GeneratedCameraXLibrary.SystemServicesHostApi) apiTarget, message, reply); return;
            case 25: GeneratedCameraXLibrary.VideoCaptureHostApi.a((GeneratedCameraXLibrary.VideoCaptureHostApi) apiTarget, message, reply); return;
            // Indices 27 and 28 and the default use the Companion helpers of PigeonApi types.
            // Every other listed index calls a static method on a type nested in
            // GeneratedCameraXLibrary.
            case 27: PigeonApiAspectRatioStrategy.Companion.a(((PigeonApiAspectRatioStrategy) apiTarget), message, reply); return;
            case 28: PigeonApiCamera2CameraControl.Companion.c(((PigeonApiCamera2CameraControl) apiTarget), message, reply); return;
            default: PigeonApiCamera2CameraInfo.Companion.a(((PigeonApiCamera2CameraInfo) apiTarget), message, reply); return;
        }

    }

    /**
     * Invoked as a channel Reply when a message sent to Flutter is answered. The answer object
     * passes straight through to the matching FlutterApi reply helper.
     */
    @Override
    public void reply(Object reply) {
        // Here apiTarget is cast to a FlutterApi Reply type instead. The default sits mid-switch,
        // but Java still matches cases 21, 11, 17 and 18 first, so only unlisted indices reach
        // ZoomStateFlutterApi.
        switch (caseIndex) {
            case 4: GeneratedCameraXLibrary.Camera2CameraInfoFlutterApi.a(((GeneratedCameraXLibrary.Camera2CameraInfoFlutterApi.Reply) apiTarget), reply); return;
            case 10: GeneratedCameraXLibrary.ExposureStateFlutterApi.a(((GeneratedCameraXLibrary.ExposureStateFlutterApi.Reply) apiTarget), reply); return;
            case 2: GeneratedCameraXLibrary.AnalyzerFlutterApi.b(((GeneratedCameraXLibrary.AnalyzerFlutterApi.Reply) apiTarget), reply); return;
            default: GeneratedCameraXLibrary.ZoomStateFlutterApi.a(((GeneratedCameraXLibrary.ZoomStateFlutterApi.Reply) apiTarget), reply); return;
            case 21: GeneratedCameraXLibrary.RecordingFlutterApi.a(((GeneratedCameraXLibrary.RecordingFlutterApi.Reply) apiTarget), reply); return;
            case 11: GeneratedCameraXLibrary.FocusMeteringResultFlutterApi.a(((GeneratedCameraXLibrary.FocusMeteringResultFlutterApi.Reply) apiTarget), reply); return;
            case 17: GeneratedCameraXLibrary.PendingRecordingFlutterApi.b(((GeneratedCameraXLibrary.PendingRecordingFlutterApi.Reply) apiTarget), reply); return;
            case 18: GeneratedCameraXLibrary.PlaneProxyFlutterApi.a(((GeneratedCameraXLibrary.PlaneProxyFlutterApi.Reply) apiTarget), reply); return;
        }
    }

    @Override
    public void onResult(CameraPermissionsError error) {
        // This method does not consult caseIndex. Every result is passed with the error to
        // SystemServicesManager.a, with apiTarget cast to PermissionsResultListener.
        SystemServicesManager.a(((SystemServicesManager.PermissionsResultListener) apiTarget), error);
    }
}
