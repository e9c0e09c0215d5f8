/*
 * Hands each incoming channel message to a companion helper of PigeonApiFallbackStrategy, with the
 * helper chosen by caseIndex.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A message handler with multiple different message cases. */
public final class FallbackStrategyMessageHandler implements BasicMessageChannel.MessageHandler<Object> {
    /** The index to case on.*/
    public final int caseIndex;

    public final PigeonApiFallbackStrategy strategy;

    public FallbackStrategyMessageHandler(PigeonApiFallbackStrategy strategy, int caseIndex) {
        this.caseIndex = caseIndex;
        this.strategy = strategy;
    }

    @Override
    public final void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
        // Only index 0 reaches d. Every other value reaches b with the stored strategy, message
        // and reply.
        switch (caseIndex) {
            case 0: PigeonApiFallbackStrategy.Companion.d(strategy, message, reply); return;
            default: PigeonApiFallbackStrategy.Companion.b(strategy, message, reply); return;
        }
    }
}
