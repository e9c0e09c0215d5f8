/*
 * Channel message handler that passes each message and its reply, along with the stored
 * process-camera-provider host API, to one of two static handlers on that host API type. The kind
 * chosen at construction decides which.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class ProcessCameraProviderHostMessageHandler implements BasicMessageChannel.MessageHandler {
    public final GeneratedCameraXLibrary.ProcessCameraProviderHostApi api;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleQuery; every other value, such as 1 or 4, selects handleMessage.
        switch (this.kind) {
            case 0:
                GeneratedCameraXLibrary.ProcessCameraProviderHostApi.handleQuery(this.api, obj, reply);
                return;
            default:
                GeneratedCameraXLibrary.ProcessCameraProviderHostApi.handleMessage(this.api, obj, reply);
                return;
        }
    }

    public ProcessCameraProviderHostMessageHandler(GeneratedCameraXLibrary.ProcessCameraProviderHostApi api, int kind) {
        this.kind = kind;
        this.api = api;
    }
}
