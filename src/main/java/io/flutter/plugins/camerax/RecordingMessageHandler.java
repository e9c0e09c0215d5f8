/*
 * Channel message handler that forwards each message and its reply, with the stored recording host
 * API, to one of two static handlers on that host API type. The kind fixed at construction picks
 * which.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class RecordingMessageHandler implements BasicMessageChannel.MessageHandler {
    public final GeneratedCameraXLibrary.RecordingHostApi api;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleCall; every other value, such as 1 or 8, selects handleMessage.
        switch (this.kind) {
            case 0:
                GeneratedCameraXLibrary.RecordingHostApi.handleCall(this.api, obj, reply);
                return;
            default:
                GeneratedCameraXLibrary.RecordingHostApi.handleMessage(this.api, obj, reply);
                return;
        }
    }

    public RecordingMessageHandler(GeneratedCameraXLibrary.RecordingHostApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }
}
