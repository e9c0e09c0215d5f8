/*
 * Channel message handler that forwards each message and its reply, together with the stored
 * aspect-ratio-strategy API, to one of two companion handlers. The kind fixed at construction
 * chooses between them.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class AspectRatioStrategyCallHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiAspectRatioStrategy strategy;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleRequest; every other value, for example 1 or -1, selects
        // handleCall.
        switch (this.kind) {
            case 0:
                ((PigeonApiAspectRatioStrategy.Companion) null).handleRequest(this.strategy, obj, reply);
                return;
            default:
                ((PigeonApiAspectRatioStrategy.Companion) null).handleCall(this.strategy, obj, reply);
                return;
        }
    }

    public AspectRatioStrategyCallHandler(PigeonApiAspectRatioStrategy pigeonApiAspectRatioStrategy, int kind) {
        this.kind = kind;
        this.strategy = pigeonApiAspectRatioStrategy;
    }
}
