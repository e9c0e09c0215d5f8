/*
 * Dispatches a channel message to one of two static entry points on CameraControlHostApi. The
 * entry point is chosen once by caseIndex, and both fields are final.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class CameraControlHostAltMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final GeneratedCameraXLibrary.CameraControlHostApi api;

    public CameraControlHostAltMessageHandler(GeneratedCameraXLibrary.CameraControlHostApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 selects e. Any other index selects a, and both pass the stored api along with
        // the message and reply.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.CameraControlHostApi.e(api, message, reply); return;
            default: GeneratedCameraXLibrary.CameraControlHostApi.a(api, message, reply); return;
        }
    }
}
