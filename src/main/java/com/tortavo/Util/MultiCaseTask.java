/*
 * Runs one of six deferred steps chosen by kind, each applying the stored flag to the stored
 * target. Kinds 0 and 1 forward the flag to static retry helpers on P2PLiveConnect and
 * P2PRecordConnect, and kind 2 emits it on an event sink. Kinds 3, 4 and the rest change state on
 * the target only when its current state allows. The target must be of the type its kind expects,
 * or the cast throws ClassCastException.
 */
package com.tortavo.Util;

import io.flutter.plugin.common.EventChannel;

import unnamed.e_2;

import w0.d0_2;
import w0.d0_2$c;

import y.b1_2;

public final class MultiCaseTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final Object target;

    public MultiCaseTask(Object target, int kind, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                P2PLiveConnect.retryConnectDelayedAlt((P2PLiveConnect)this.target, this.flag);
                break;
            case 1:
                P2PRecordConnect.retryDelayedStartConnect((P2PRecordConnect)this.target, this.flag);
                break;
            case 2:
                EventChannel.EventSink sink = ((pa.b_2)this.target).h;
                // With a null h the flag is dropped and nothing is sent.
                if (sink != null) {
                    sink.success(this.flag);
                }
                break;
            case 3:
                x.a_2 control = (x.a_2)this.target;
                boolean active = control.a;
                boolean requested = this.flag;
                // Only a change of a has an effect, so repeating the current value does nothing.
                // Turning on runs the queued step only when b is set, then clears b so that step
                // runs once. Turning off fails the pending completer g with an exception and
                // clears g so it is not completed twice.
                if (active != requested) {
                    control.a = requested;
                    if (requested) {
                        if (control.b) {
                            r.k_2 camera = control.c;
                            n9.d_2 future = i1.b_2.a(new e_2(camera, 11));
                            j0.j_2.f(future).d(new r.r_2(control, 10), control.d);
                            control.b = false;
                        }
                    } else {
                        y.m_2.a_2 inactive = new y.m_2.a_2("The camera control has became inactive.");
                        i1.b_2.a_2<Void> pending = control.g;
                        if (pending != null) {
                            pending.c(inactive);
                            control.g = null;
                        }
                    }
                }
                break;
            case 4:
                z0.d_2 audioSource = (z0.d_2)this.target;
                // Only the first constant of g's enum starts the source: b is reset, c is set
                // false, the state moves to STARTED and a t2.j_2 task carrying flag runs on
                // executor a before e() is called. Ordinal 2 throws AssertionError, and any other
                // ordinal does nothing.
                int state = audioSource.g.ordinal();
                if (state != 0) {
                    if (state == 2) {
                        throw new AssertionError("AudioSource is released");
                    }
                } else {
                    audioSource.b.set(null);
                    audioSource.c.set(false);
                    audioSource.c(z0.d_2.b_2.STARTED);
                    t2.j_2 startTask = new t2.j_2(audioSource, 1, this.flag);
                    audioSource.a.execute(startTask);
                    audioSource.e();
                }
                break;
            default:
                d0_2 recorder = ((d0_2$c)this.target).val$b;
                boolean current = recorder.Z;
                boolean requestedFlag = this.flag;
                // Z is written and K(true) is called only when flag differs from Z; an equal value
                // only reaches b1_2.h with the tag "Recorder".
                if (current != requestedFlag) {
                    recorder.Z = requestedFlag;
                    recorder.K(true);
                } else {
                    b1_2.h("Recorder");
                }
        }

    }
}
