/*
 * Like CallbackRunnable but without an extra object: a kind code picks one of six branches in
 * run(), and each branch casts target and applies the single int arg to it. Branch 1 maps a change
 * code to a state number passed to c and to an r0 callback. Branch 3 acts only for code 5, and
 * branch 4 rounds arg down to a multiple of h. The default branch queues arg or drops it depending
 * on the target's flag and state.
 */
package com.tortavo.lemon.socket;

import androidx.camera.core.impl.n_2;
import androidx.camera.core.impl.z0_2;

import c2.f_2;

import app.dispatch2.c0_2;
import app.dispatch2.f0_2;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import q.c2_2;

import u0.w_2;
import u0.y_2;

import u8.ed_2;

public final class MultiTaskRunnable implements Runnable {

    public final int kind;
    public final Object target;
    public final int arg;

    /**
     * Parameter order is arg, kind, target, which differs from the field declaration order.
     */
    public MultiTaskRunnable(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int i = this.arg;
        switch (kind) {
            case 0: 
                LiveVideoThread.sendLiveMsg((LiveVideoThread) target, i);
                break;

            case 1: {
                j2.d_2 focusManager = ((j2.c_2) target).b;
                // Codes -3 and -2 take the else branch, -1 and 1 are handled below, and any other
                // value goes to the q call with an "Unknown focus change type: " message. For
                // example, -3 with d null calls c(4) and returns before any callback.
                if (i != -3 && i != -2) {
                    if (i != -1) {
                        if (i != 1) {
                            com.alibaba.fastjson.serializer.a_2.q(i, "Unknown focus change type: ");
                        } else {
                            // For code 1, c(2) runs before r0(1, 1, U()).
                            focusManager.c(2);
                            c0_2 callback = focusManager.c;
                            if (callback != null) {
                                f0_2 receiver = callback.a;
                                receiver.r0(1, 1, receiver.U());
                            }
                        }
                    } else {
                        // For code -1, r0(-1, 2, U()) is called before a() and c(1).
                        c0_2 callback = focusManager.c;
                        if (callback != null) {
                            f0_2 receiver = callback.a;
                            receiver.r0(-1, 2, receiver.U());
                        }
                        focusManager.a();
                        focusManager.c(1);
                    }
                } else {
                    // Code -2 always reaches the callback and c(3). Code -3 does so only when d is
                    // non-null with a equal to 1.
                    if (i != -2) {
                        f_2 settings = focusManager.d;
                        if (settings == null || settings.a != 1) {
                            focusManager.c(4);
                            return;
                        }
                    }
                    c0_2 callback = focusManager.c;
                    if (callback != null) {
                        f0_2 receiver = callback.a;
                        receiver.r0(0, 1, receiver.U());
                    }
                    focusManager.c(3);
                }
                break;
            }

            case 2: 
                ((n_2) target).a(i);
                break;

            case 3: {
                LinkedHashSet linkedHashSet = (LinkedHashSet) target;
                for (c2_2 session : (AbstractCollection<c2_2>) linkedHashSet) {
                    // Only code 5 has any effect; other values walk the set without touching a
                    // session. For each session, the check and the surface loop run while holding
                    // session.p. a() is called on each surface only if m() returns true and q is
                    // non-null.
                    if (i == 5) {
                        synchronized (session.p) {
                            if (session.m() && session.q != null) {
                                session.l("Close DeferrableSurfaces for CameraDevice error.");
                                for (z0_2 surface : (ArrayList<z0_2>) session.q) {
                                    surface.a();
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 4: {
                q0.n_2 audioStream = (q0.n_2) target;
                // Integer division rounds toward zero. With i = 1000 and h = 384, l becomes 2 *
                // 384 = 768. Because the test compares l with the raw i, a later 1000 recomputes
                // 768 again. An h of 0 would raise ArithmeticException.
                if (audioStream.l != i) {
                    audioStream.l = (i / audioStream.h) * audioStream.h;
                    ed_2.a("BufferedAudioStream");
                }
                break;
            }

            default: {
                w_2 owner = (w_2) target;
                boolean finished = owner.j;
                y_2 state = owner.k;
                // If j is set, g receives state.a and arg is dropped. Otherwise ordinals 0, 7 and
                // 8 drop arg, ordinals 1 to 6 offer it to k and then call c(), and any other
                // ordinal throws IllegalStateException.
                if (finished) {
                    ed_2.g(state.a);
                } else {
                    switch (state.t.ordinal()) {
                        case 0:
                        case 7:
                        case 8:
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            state.k.offer(i);
                            state.c();
                            break;
                        default:
                            throw new IllegalStateException("Unknown state: " + state.t);
                    }
                }
                break;
            }
        }
    }
}
