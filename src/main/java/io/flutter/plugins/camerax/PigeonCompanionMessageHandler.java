/*
 * Routes a channel message to the companion helper of one of seventeen PigeonApi types, and
 * caseIndex decides both the cast type and the helper. Each branch casts target, so the object
 * passed in must be an instance of the type its index names.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class PigeonCompanionMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    /**
     * Typed as Object so one class can wrap any of the PigeonApi types. The constructor performs
     * no check.
     */
    public final Object target;

    public PigeonCompanionMessageHandler(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Indices 0 to 15 each map to a distinct PigeonApi type. A wrong pairing shows up only
        // here, as a ClassCastException when the first message arrives.
        switch (caseIndex) {
            case 0: PigeonApiCameraControl.Companion.d(((PigeonApiCameraControl) target), message, reply); return;
            case 1: PigeonApiCameraInfo.Companion.b(((PigeonApiCameraInfo) target), message, reply); return;
            case 2: PigeonApiCameraSelector.Companion.c(((PigeonApiCameraSelector) target), message, reply); return;
            case 3: PigeonApiCaptureRequest.Companion.a(((PigeonApiCaptureRequest) target), message, reply); return;
            case 4: PigeonApiCaptureRequestOptions.Companion.b(((PigeonApiCaptureRequestOptions) target), message, reply); return;
            case 5: PigeonApiDisplayOrientedMeteringPointFactory.Companion.a(((PigeonApiDisplayOrientedMeteringPointFactory) target), message, reply); return;
            case 6: PigeonApiImageAnalysis.Companion.a(((PigeonApiImageAnalysis) target), message, reply); return;
            case 7: PigeonApiImageCapture.Companion.b(((PigeonApiImageCapture) target), message, reply); return;
            case 8: PigeonApiLiveData.Companion.a(((PigeonApiLiveData) target), message, reply); return;
            case 9: PigeonApiMeteringPointFactory.Companion.a(((PigeonApiMeteringPointFactory) target), message, reply); return;
            case 10: PigeonApiObserver.Companion.a(((PigeonApiObserver) target), message, reply); return;
            case 11: PigeonApiPendingRecording.Companion.a(((PigeonApiPendingRecording) target), message, reply); return;
            case 12: PigeonApiQualitySelector.Companion.a(((PigeonApiQualitySelector) target), message, reply); return;
            case 13: PigeonApiRecording.Companion.b(((PigeonApiRecording) target), message, reply); return;
            case 14: PigeonApiResolutionStrategy.Companion.b(((PigeonApiResolutionStrategy) target), message, reply); return;
            case 15: PigeonApiSystemServicesManager.Companion.b(((PigeonApiSystemServicesManager) target), message, reply); return;
            // Index 16 and every unlisted value, negatives included, route here. An out-of-range
            // index is therefore not rejected but cast as a video capture API.
            default: PigeonApiVideoCapture.Companion.b(((PigeonApiVideoCapture) target), message, reply); return;
        }
    }
}
