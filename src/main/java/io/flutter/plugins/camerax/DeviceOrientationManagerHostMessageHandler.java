/*
 * Routes each channel message to one of two static helpers on DeviceOrientationManagerHostApi,
 * with the helper picked once by the final caseIndex field.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class DeviceOrientationManagerHostMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final GeneratedCameraXLibrary.DeviceOrientationManagerHostApi api;

    public DeviceOrientationManagerHostMessageHandler(GeneratedCameraXLibrary.DeviceOrientationManagerHostApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 reaches c. All other values, negatives included, reach d, so an instance always
        // serves a single route.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.DeviceOrientationManagerHostApi.c(api, message, reply); return;
            default: GeneratedCameraXLibrary.DeviceOrientationManagerHostApi.d(api, message, reply); return;
        }
    }
}
