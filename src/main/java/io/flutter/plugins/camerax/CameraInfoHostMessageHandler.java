/*
 * Routes each channel message to one of two static helpers on CameraInfoHostApi, selected by the
 * final caseIndex.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class CameraInfoHostMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final GeneratedCameraXLibrary.CameraInfoHostApi api;

    public CameraInfoHostMessageHandler(GeneratedCameraXLibrary.CameraInfoHostApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 calls c. Any other value calls d, so each instance always serves the same single
        // route.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.CameraInfoHostApi.c(api, message, reply); return;
            default: GeneratedCameraXLibrary.CameraInfoHostApi.d(api, message, reply); return;
        }
    }
}
