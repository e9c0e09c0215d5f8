/*
 * Forwards each channel message to one of two static helpers on ImageAnalysisHostApi, picked by
 * the index fixed at construction.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class ImageAnalysisHostMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final GeneratedCameraXLibrary.ImageAnalysisHostApi api;

    public ImageAnalysisHostMessageHandler(GeneratedCameraXLibrary.ImageAnalysisHostApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 calls c. Any other index calls a, so an out-of-range value is routed rather than
        // rejected.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.ImageAnalysisHostApi.c(api, message, reply); return;
            default: GeneratedCameraXLibrary.ImageAnalysisHostApi.a(api, message, reply); return;
        }
    }
}
