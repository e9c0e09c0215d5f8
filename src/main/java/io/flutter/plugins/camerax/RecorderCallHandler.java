/*
 * Channel message handler that forwards each message, its reply and the stored recorder API to one
 * of two companion handlers. The kind set at construction chooses between them.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class RecorderCallHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiRecorder recorder;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleQuery; every other value, for example 1 or 3, selects handleCall.
        switch (this.kind) {
            case 0:
                ((PigeonApiRecorder.Companion) null).handleQuery(this.recorder, obj, reply);
                return;
            default:
                ((PigeonApiRecorder.Companion) null).handleCall(this.recorder, obj, reply);
                return;
        }
    }

    public RecorderCallHandler(PigeonApiRecorder pigeonApiRecorder, int kind) {
        this.kind = kind;
        this.recorder = pigeonApiRecorder;
    }
}
