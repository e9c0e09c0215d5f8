/*
 * Channel message handler that sends each message, its reply and the stored
 * process-camera-provider API to one of two companion handlers. The kind given at construction
 * chooses between them.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class ProcessCameraProviderSecondHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiProcessCameraProvider provider;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleRequest; every other value, for example 1 or 6, selects
        // handleInvocation.
        switch (this.kind) {
            case 0:
                ((PigeonApiProcessCameraProvider.Companion) null).handleRequest(this.provider, obj, reply);
                return;
            default:
                ((PigeonApiProcessCameraProvider.Companion) null).handleInvocation(this.provider, obj, reply);
                return;
        }
    }

    public ProcessCameraProviderSecondHandler(PigeonApiProcessCameraProvider pigeonApiProcessCameraProvider, int kind) {
        this.kind = kind;
        this.provider = pigeonApiProcessCameraProvider;
    }
}
