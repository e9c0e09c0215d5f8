/*
 * Channel message handler that forwards each message, its reply and the stored preview API to one
 * of two companion handlers. The kind given at construction picks between them.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class PreviewTargetMessageHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiPreview preview;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleCommand; every other value, such as 1 or 9, selects
        // handleInvocation.
        switch (this.kind) {
            case 0:
                ((PigeonApiPreview.Companion) null).handleCommand(this.preview, obj, reply);
                return;
            default:
                ((PigeonApiPreview.Companion) null).handleInvocation(this.preview, obj, reply);
                return;
        }
    }

    public PreviewTargetMessageHandler(PigeonApiPreview pigeonApiPreview, int kind) {
        this.kind = kind;
        this.preview = pigeonApiPreview;
    }
}
