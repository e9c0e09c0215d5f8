/*
 * Wraps a channel Reply as a callback whose method a receives a result, casts it to lb.f_2, and
 * returns what the selected companion helper returns.
 */
package io.flutter.plugins.camerax;

import io.flutter.plugin.common.BasicMessageChannel;

/** A reply callback with multiple different message cases. */
public final class FlutterReplyCallbackHandler implements yb.l_2 {
    /** The index to case on.*/
    public final int caseIndex;

    public final BasicMessageChannel.Reply reply;

    public FlutterReplyCallbackHandler(BasicMessageChannel.Reply reply, int caseIndex) {
        this.caseIndex = caseIndex;
        this.reply = reply;
    }

    @Override
    public final Object a(Object result) {
        // Index 0 goes to PigeonApiCameraControl and 1 to PigeonApiImageCapture. Every other value
        // reaches PigeonApiProcessCameraProvider. Any result not of type lb.f_2 throws
        // ClassCastException.
        switch (caseIndex) {
            case 0: return PigeonApiCameraControl.Companion.i(reply, (lb.f_2) result);
            case 1: return PigeonApiImageCapture.Companion.e(reply, (lb.f_2) result);
            default: return PigeonApiProcessCameraProvider.Companion.d(reply, (lb.f_2) result);
        }
    }
}
