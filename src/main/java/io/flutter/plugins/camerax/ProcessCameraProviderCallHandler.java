/*
 * Channel message handler that sends each message, its reply and the stored
 * process-camera-provider API to one of two companion handlers. The kind fixed at construction
 * chooses between them.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class ProcessCameraProviderCallHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiProcessCameraProvider provider;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleCall; every other value, for example 1 or -1, selects
        // handleDispatch.
        switch (this.kind) {
            case 0:
                ((PigeonApiProcessCameraProvider.Companion) null).handleCall(this.provider, obj, reply);
                return;
            default:
                ((PigeonApiProcessCameraProvider.Companion) null).handleDispatch(this.provider, obj, reply);
                return;
        }
    }

    public ProcessCameraProviderCallHandler(PigeonApiProcessCameraProvider pigeonApiProcessCameraProvider, int kind) {
        this.kind = kind;
        this.provider = pigeonApiProcessCameraProvider;
    }
}
