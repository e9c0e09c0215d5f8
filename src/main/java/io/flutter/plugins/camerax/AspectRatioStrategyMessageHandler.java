/*
 * Channel message handler that passes each message, its reply and the stored aspect-ratio-strategy
 * API to one of two companion handlers. The kind given at construction decides which one.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

public final class AspectRatioStrategyMessageHandler implements BasicMessageChannel.MessageHandler {
    public final PigeonApiAspectRatioStrategy strategy;
    public final int kind;

    public void onMessage(Object obj, BasicMessageChannel.Reply reply) {
        // Kind 0 selects handleCommand; any other value, such as 1 or 7, selects handleQuery.
        switch (this.kind) {
            case 0:
                ((PigeonApiAspectRatioStrategy.Companion) null).handleCommand(this.strategy, obj, reply);
                return;
            default:
                ((PigeonApiAspectRatioStrategy.Companion) null).handleQuery(this.strategy, obj, reply);
                return;
        }
    }

    public AspectRatioStrategyMessageHandler(PigeonApiAspectRatioStrategy pigeonApiAspectRatioStrategy, int kind) {
        this.kind = kind;
        this.strategy = pigeonApiAspectRatioStrategy;
    }
}
