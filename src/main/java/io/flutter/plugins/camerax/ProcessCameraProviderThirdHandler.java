/*
 * Channel message handler that passes each message, its reply and the stored
 * process-camera-provider API to one of two companion handlers. The kind fixed at construction
 * decides which one runs.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class ProcessCameraProviderThirdHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiProcessCameraProvider provider;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleCommand; every other value, such as 1 or -1, selects handleMessage.
        switch (this.kind) {
            case 0:
                ((PigeonApiProcessCameraProvider.Companion) null).handleCommand(this.provider, obj, reply);
                return;
            default:
                ((PigeonApiProcessCameraProvider.Companion) null).handleMessage(this.provider, obj, reply);
                return;
        }
    }

    public ProcessCameraProviderThirdHandler(PigeonApiProcessCameraProvider pigeonApiProcessCameraProvider, int kind) {
        this.kind = kind;
        this.provider = pigeonApiProcessCameraProvider;
    }
}
