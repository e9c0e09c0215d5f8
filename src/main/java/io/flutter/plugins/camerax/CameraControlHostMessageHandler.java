/*
 * Forwards each incoming channel message to a static helper on CameraControlHostApi, picked by the
 * index given to the constructor.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class CameraControlHostMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final GeneratedCameraXLibrary.CameraControlHostApi api;

    public CameraControlHostMessageHandler(GeneratedCameraXLibrary.CameraControlHostApi api, int caseIndex) {
        this.caseIndex = caseIndex;
        this.api = api;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 goes to b. Every other value reaches d, so an unexpected index is routed rather
        // than rejected.
        switch (caseIndex) {
            case 0: GeneratedCameraXLibrary.CameraControlHostApi.b(api, message, reply); return;
            default: GeneratedCameraXLibrary.CameraControlHostApi.d(api, message, reply); return;
        }
    }
}
