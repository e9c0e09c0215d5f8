/*
 * Channel message handler that sends each message, its reply and the stored image-capture API to
 * one of two companion handlers. The kind fixed at construction chooses between them.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class ImageCaptureMessageHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiImageCapture capture;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleQuery; every other value, for example 2 or -1, selects
        // handleMessage.
        switch (this.kind) {
            case 0:
                ((PigeonApiImageCapture.Companion) null).handleQuery(this.capture, obj, reply);
                return;
            default:
                ((PigeonApiImageCapture.Companion) null).handleMessage(this.capture, obj, reply);
                return;
        }
    }

    public ImageCaptureMessageHandler(PigeonApiImageCapture pigeonApiImageCapture, int kind) {
        this.kind = kind;
        this.capture = pigeonApiImageCapture;
    }
}
