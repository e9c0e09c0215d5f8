/*
 * Reply callback that passes a value arriving over a message channel, together with the stored
 * function, to the static handleReply of one Pigeon API class picked by kind. One class serves
 * twenty-one APIs and only kind differs between them. The function is never cast, so any
 * UnaryFunction fits every branch.
 */
package io.flutter.plugins.camerax;

import functions.UnaryFunction;
import io.flutter.plugin.common.BasicMessageChannel;

public final class PigeonReplyDispatcher implements BasicMessageChannel.Reply {
    /**
     * Callback forwarded unchanged to whichever handleReply the kind selects.
     */
    public final UnaryFunction handler;
    /**
     * Kinds 0 to 19 each select a listed API; 20 and any other value, negatives included, fall to
     * the default branch.
     */
    public final int kind;

    /**
     * For example, kind 12 routes to PigeonApiLiveData, while kind 25 falls through to
     * PigeonApiVideoRecordEventStart. Any exception the handler throws propagates to the caller of
     * reply.
     */
    public void reply(Object obj) {
        switch (this.kind) {
            case 0:
                CameraXLibraryPigeonInstanceManagerApi.handleReply(this.handler, obj);
                return;
            case 1:
                PigeonApiAnalyzer.handleReply(this.handler, obj);
                return;
            case 2:
                PigeonApiAspectRatioStrategy.handleReply(this.handler, obj);
                return;
            case 3:
                PigeonApiCamera.handleReply(this.handler, obj);
                return;
            case 4:
                PigeonApiCamera2CameraInfo.handleReply(this.handler, obj);
                return;
            case 5:
                PigeonApiCameraControl.handleReply(this.handler, obj);
                return;
            case 6:
                PigeonApiCameraState.handleReply(this.handler, obj);
                return;
            case 7:
                PigeonApiCaptureRequestOptions.handleReply(this.handler, obj);
                return;
            case 8:
                PigeonApiDeviceOrientationManager.handleReply(this.handler, obj);
                return;
            case 9:
                PigeonApiDisplayOrientedMeteringPointFactory.handleReply(this.handler, obj);
                return;
            case 10:
                PigeonApiFallbackStrategy.handleReply(this.handler, obj);
                return;
            case 11:
                PigeonApiFocusMeteringActionBuilder.handleReply(this.handler, obj);
                return;
            case 12:
                PigeonApiLiveData.handleReply(this.handler, obj);
                return;
            case 13:
                PigeonApiMeteringPointFactory.handleReply(this.handler, obj);
                return;
            case 14:
                PigeonApiObserver.handleReply(this.handler, obj);
                return;
            case 15:
                PigeonApiPlaneProxy.handleReply(this.handler, obj);
                return;
            case 16:
                PigeonApiResolutionInfo.handleReply(this.handler, obj);
                return;
            case 17:
                PigeonApiSystemServicesManager.handleReply(this.handler, obj);
                return;
            case 18:
                PigeonApiVideoCapture.handleReply(this.handler, obj);
                return;
            case 19:
                PigeonApiVideoRecordEventFinalize.handleReply(this.handler, obj);
                return;
            // Default branch: the video-record-event-start API, reached by kind 20 and by every
            // value not listed above.
            default:
                PigeonApiVideoRecordEventStart.handleReply(this.handler, obj);
                return;
        }
    }

    /**
     * Kind is not range-checked here; an out-of-range value selects the default branch instead of
     * failing.
     */
    public PigeonReplyDispatcher(UnaryFunction function, int kind) {
        this.kind = kind;
        this.handler = function;
    }
}
