/*
 * Hands each channel message to a companion helper of PigeonApiCameraControl, with the helper
 * fixed by the constructor's caseIndex.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class CameraControlMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final PigeonApiCameraControl control;

    public CameraControlMessageHandler(PigeonApiCameraControl control, int caseIndex) {
        this.caseIndex = caseIndex;
        this.control = control;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Only index 0 reaches a. All other indices, including negatives, reach h with the same
        // control, message and reply.
        switch (caseIndex) {
            case 0: PigeonApiCameraControl.Companion.a(control, message, reply); return;
            default: PigeonApiCameraControl.Companion.h(control, message, reply); return;
        }
    }
}
