/*
 * Sends each channel message to a companion helper of PigeonApiDeviceOrientationManager. It covers
 * the e and d pair, while DeviceOrientationMessageHandler covers b and c.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class DeviceOrientationCompanionMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final PigeonApiDeviceOrientationManager manager;

    public DeviceOrientationCompanionMessageHandler(PigeonApiDeviceOrientationManager manager, int caseIndex) {
        this.caseIndex = caseIndex;
        this.manager = manager;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Index 0 goes to e. Any other index goes to d, with the same manager, message and reply
        // passed through.
        switch (caseIndex) {
            case 0: PigeonApiDeviceOrientationManager.Companion.e(manager, message, reply); return;
            default: PigeonApiDeviceOrientationManager.Companion.d(manager, message, reply); return;
        }
    }
}
