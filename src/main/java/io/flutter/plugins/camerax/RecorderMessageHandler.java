/*
 * Channel message handler that passes each message and its reply, with the stored recorder host
 * API, to one of two static handlers on that host API type. The kind given at construction picks
 * which.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class RecorderMessageHandler implements BasicMessageChannel.MessageHandler {
    public final GeneratedCameraXLibrary.RecorderHostApi api;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleMessage; every other value, such as 1 or -1, selects handleCall.
        switch (this.kind) {
            case 0:
                GeneratedCameraXLibrary.RecorderHostApi.handleMessage(this.api, obj, reply);
                return;
            default:
                GeneratedCameraXLibrary.RecorderHostApi.handleCall(this.api, obj, reply);
                return;
        }
    }

    public RecorderMessageHandler(GeneratedCameraXLibrary.RecorderHostApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }
}
