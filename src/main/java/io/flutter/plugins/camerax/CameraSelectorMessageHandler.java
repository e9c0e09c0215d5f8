/*
 * Forwards each channel message to one of two companion helpers of PigeonApiCameraSelector, chosen
 * by the index fixed at construction.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class CameraSelectorMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final PigeonApiCameraSelector selector;

    public CameraSelectorMessageHandler(PigeonApiCameraSelector selector, int caseIndex) {
        this.caseIndex = caseIndex;
        this.selector = selector;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 calls d. Every other value calls b, so a mistyped index silently takes the
        // second route.
        switch (caseIndex) {
            case 0: PigeonApiCameraSelector.Companion.d(selector, message, reply); return;
            default: PigeonApiCameraSelector.Companion.b(selector, message, reply); return;
        }
    }
}
