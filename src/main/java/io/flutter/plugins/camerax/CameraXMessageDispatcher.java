/*
 * Multipurpose callback whose behaviour is fixed by the kind chosen at construction. Depending on
 * kind, it forwards an incoming channel message to one of many host API handlers, or it forwards a
 * reply value to one of several Flutter API reply handlers. Independently of kind, it registers
 * permission-result listeners. One untyped target is stored and cast to whatever type the selected
 * branch needs, so kind and target must be chosen together. Calling a method outside the role its
 * kind selects casts the same target to an unrelated type. That fails with ClassCastException
 * unless the target happens to be of that type.
 */
package io.flutter.plugins.camerax;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.PluginRegistry;

public final class CameraXMessageDispatcher implements CameraPermissionsManager.PermissionsRegistry, BasicMessageChannel.MessageHandler, BasicMessageChannel.Reply {
    /**
     * Object the selected branch acts on; its runtime type must match the cast in that branch, or
     * the cast throws ClassCastException.
     */
    public final Object target;
    /**
     * Selector for onMessage and reply. Message kinds are 1, 3 to 5, 9 to 13, 15, 17 and 22 to 28.
     * Reply kinds are 2, 6 to 8, 14, 16 and 18 to 20. Any value outside a method's list lands in
     * that method's default branch.
     */
    public final int kind;

    /**
     * Ignores kind and treats target as an ActivityPluginBinding, so only an instance built around
     * such a binding works as a permissions registry.
     */
    @Override // io.flutter.plugins.camerax.CameraPermissionsManager.PermissionsRegistry
    public void addListener(PluginRegistry.RequestPermissionsResultListener requestPermissionsResultListener) {
        ((ActivityPluginBinding) this.target).addRequestPermissionsResultListener(requestPermissionsResultListener);
    }

    /**
     * Each branch casts target to its API type, passes the message and the reply object through
     * untouched, and returns at once.
     */
    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        switch (this.kind) {
            // For kind 1 the target must be a CameraXLibraryPigeonInstanceManager, which goes to
            // the instance-manager companion handler.
            case 1:
                ((CameraXLibraryPigeonInstanceManagerApi.Companion) null).handleMessage((CameraXLibraryPigeonInstanceManager) this.target, obj, reply);
                return;
            case 3:
                GeneratedCameraXLibrary.Camera2CameraControlHostApi.handleMessage((GeneratedCameraXLibrary.Camera2CameraControlHostApi) this.target, obj, reply);
                return;
            case 4:
                GeneratedCameraXLibrary.CameraHostApi.handleRequest((GeneratedCameraXLibrary.CameraHostApi) this.target, obj, reply);
                return;
            case 5:
                GeneratedCameraXLibrary.CameraInfoHostApi.handleRequest((GeneratedCameraXLibrary.CameraInfoHostApi) this.target, obj, reply);
                return;
            case 9:
                GeneratedCameraXLibrary.DeviceOrientationManagerHostApi.handleRequest((GeneratedCameraXLibrary.DeviceOrientationManagerHostApi) this.target, obj, reply);
                return;
            case 10:
                GeneratedCameraXLibrary.FallbackStrategyHostApi.handleMessage((GeneratedCameraXLibrary.FallbackStrategyHostApi) this.target, obj, reply);
                return;
            case 11:
                GeneratedCameraXLibrary.FocusMeteringResultHostApi.handleMessage((GeneratedCameraXLibrary.FocusMeteringResultHostApi) this.target, obj, reply);
                return;
            case 12:
                GeneratedCameraXLibrary.ImageAnalysisHostApi.handleRequest((GeneratedCameraXLibrary.ImageAnalysisHostApi) this.target, obj, reply);
                return;
            case 13:
                GeneratedCameraXLibrary.ImageCaptureHostApi.handleCall((GeneratedCameraXLibrary.ImageCaptureHostApi) this.target, obj, reply);
                return;
            case 15:
                GeneratedCameraXLibrary.InstanceManagerHostApi.handleMessage((GeneratedCameraXLibrary.InstanceManagerHostApi) this.target, obj, reply);
                return;
            case 17:
                GeneratedCameraXLibrary.LiveDataHostApi.handleRequest((GeneratedCameraXLibrary.LiveDataHostApi) this.target, obj, reply);
                return;
            case 22:
                GeneratedCameraXLibrary.RecorderHostApi.handleQuery((GeneratedCameraXLibrary.RecorderHostApi) this.target, obj, reply);
                return;
            case 23:
                GeneratedCameraXLibrary.ResolutionStrategyHostApi.handleMessage((GeneratedCameraXLibrary.ResolutionStrategyHostApi) this.target, obj, reply);
                return;
            case 24:
                GeneratedCameraXLibrary.SystemServicesHostApi.handleMessage((GeneratedCameraXLibrary.SystemServicesHostApi) this.target, obj, reply);
                return;
            case 25:
                GeneratedCameraXLibrary.VideoCaptureHostApi.handleCall((GeneratedCameraXLibrary.VideoCaptureHostApi) this.target, obj, reply);
                return;
            // Kinds 26 to 28 and the default branch go through PigeonApi companion handlers rather
            // than GeneratedCameraXLibrary host APIs.
            case 26:
                ((PigeonApiCamera.Companion) null).handleMessage((PigeonApiCamera) this.target, obj, reply);
                return;
            case 27:
                ((PigeonApiCamera2CameraControl.Companion) null).handleRequest((PigeonApiCamera2CameraControl) this.target, obj, reply);
                return;
            case 28:
                ((PigeonApiCamera2CameraInfo.Companion) null).handleCall((PigeonApiCamera2CameraInfo) this.target, obj, reply);
                return;
            // Reached by every kind not listed above, including 0, 21, 29 and reply kinds such as
            // 2; the target must then be a PigeonApiCameraCharacteristics.
            default:
                ((PigeonApiCameraCharacteristics.Companion) null).handleMessage((PigeonApiCameraCharacteristics) this.target, obj, reply);
                return;
        }
    }

    /**
     * Outgoing counterpart of onMessage: the target is a Flutter API reply callback, and the value
     * answered from the Flutter side goes to that API's handleReply.
     */
    public void reply(Object obj) {
        switch (this.kind) {
            case 2:
                GeneratedCameraXLibrary.AnalyzerFlutterApi.handleReply((GeneratedCameraXLibrary.AnalyzerFlutterApi.Reply) this.target, obj);
                return;
            case 6:
                GeneratedCameraXLibrary.CameraSelectorFlutterApi.handleReply((GeneratedCameraXLibrary.CameraSelectorFlutterApi.Reply) this.target, obj);
                return;
            case 7:
                GeneratedCameraXLibrary.CameraStateErrorFlutterApi.handleReply((GeneratedCameraXLibrary.CameraStateErrorFlutterApi.Reply) this.target, obj);
                return;
            case 8:
                GeneratedCameraXLibrary.DeviceOrientationManagerFlutterApi.handleReply((GeneratedCameraXLibrary.DeviceOrientationManagerFlutterApi.Reply) this.target, obj);
                return;
            case 14:
                GeneratedCameraXLibrary.ImageProxyFlutterApi.handleReply((GeneratedCameraXLibrary.ImageProxyFlutterApi.Reply) this.target, obj);
                return;
            case 16:
                GeneratedCameraXLibrary.LiveDataFlutterApi.handleReply((GeneratedCameraXLibrary.LiveDataFlutterApi.Reply) this.target, obj);
                return;
            case 18:
                GeneratedCameraXLibrary.ObserverFlutterApi.handleReply((GeneratedCameraXLibrary.ObserverFlutterApi.Reply) this.target, obj);
                return;
            case 19:
                GeneratedCameraXLibrary.PendingRecordingFlutterApi.handleReply((GeneratedCameraXLibrary.PendingRecordingFlutterApi.Reply) this.target, obj);
                return;
            case 20:
                GeneratedCameraXLibrary.ProcessCameraProviderFlutterApi.handleReply((GeneratedCameraXLibrary.ProcessCameraProviderFlutterApi.Reply) this.target, obj);
                return;
            // Reached by kind 21, 0 and every other unlisted value, message kinds like 1 included;
            // the target must then be a RecorderFlutterApi.Reply.
            default:
                GeneratedCameraXLibrary.RecorderFlutterApi.handleReply((GeneratedCameraXLibrary.RecorderFlutterApi.Reply) this.target, obj);
                return;
        }
    }

    /**
     * No checks happen here; a mismatched kind and target only surfaces when the chosen branch
     * casts target.
     */
    public CameraXMessageDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
