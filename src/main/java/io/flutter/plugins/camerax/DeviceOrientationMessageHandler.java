/*
 * Passes each channel message to one of two companion helpers of
 * PigeonApiDeviceOrientationManager, selected by the constructor's caseIndex.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class DeviceOrientationMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final PigeonApiDeviceOrientationManager manager;

    public DeviceOrientationMessageHandler(PigeonApiDeviceOrientationManager manager, int caseIndex) {
        this.caseIndex = caseIndex;
        this.manager = manager;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 calls b. Any other index calls c, so this handler and its companion-named
        // sibling never share a helper.
        switch (caseIndex) {
            case 0: PigeonApiDeviceOrientationManager.Companion.b(manager, message, reply); return;
            default: PigeonApiDeviceOrientationManager.Companion.c(manager, message, reply); return;
        }
    }
}
