/*
 * Channel message handler that passes each message, its reply and the stored preview API to one of
 * two companion handlers. The kind set at construction decides which one.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class PreviewMessageHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiPreview preview;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleQuery; every other value, such as 1 or -3, selects handleCall.
        switch (this.kind) {
            case 0:
                ((PigeonApiPreview.Companion) null).handleQuery(this.preview, obj, reply);
                return;
            default:
                ((PigeonApiPreview.Companion) null).handleCall(this.preview, obj, reply);
                return;
        }
    }

    public PreviewMessageHandler(PigeonApiPreview pigeonApiPreview, int kind) {
        this.kind = kind;
        this.preview = pigeonApiPreview;
    }
}
