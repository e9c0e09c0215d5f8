/*
 * Routes each incoming channel message to one of two static helpers on Camera2CameraInfoHostApi,
 * chosen by the index fixed at construction.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class Camera2CameraInfoHostMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final GeneratedCameraXLibrary.Camera2CameraInfoHostApi api;

    public Camera2CameraInfoHostMessageHandler(GeneratedCameraXLibrary.Camera2CameraInfoHostApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 forwards to c. Every other value, negatives included, falls to a, so each
        // instance is bound to one of the two routes.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.Camera2CameraInfoHostApi.c(api, message, reply); return;
            default: GeneratedCameraXLibrary.Camera2CameraInfoHostApi.a(api, message, reply); return;
        }
    }
}
