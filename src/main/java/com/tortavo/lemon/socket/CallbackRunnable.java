/*
 * Packs a target, an int argument, an extra object and a kind code so that one Runnable class can
 * carry eight different deferred calls. run() switches on kind, casts target and extra to the
 * types that branch expects, and calls a method on them with arg. The three constructors differ
 * only in parameter order, except that the third fixes kind at 7. If kind does not match the
 * runtime types of target or extra, a ClassCastException is raised when run() executes, not at
 * construction.
 */
package com.tortavo.lemon.socket;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;

import androidx.camera.core.impl.n_2;
import androidx.camera.core.impl.y_2;

import f2.f_2;
import f2.h_2;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArraySet;

import q.h1_2;
import q.i1_2;
import q.j_2;
import q.l_2;
import q.q_2;

import u8.r9_2;

import z0.i_2;

public final class CallbackRunnable implements Runnable {

    /**
     * Selects the branch in run(). Values 0 to 6 have their own cases and any other value falls to
     * default.
     */
    public final int kind;
    public final Object target;
    public final int arg;
    public final Object extra;

    public CallbackRunnable(Object target, int arg, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }

    @Override
    public final void run() {
        int i = arg;
        switch (kind) {
            case 0: {
                byte[] frame = (byte[]) extra;
                ((RecordVideoThread) target).dispatchVideoFrame(frame, i);
                break;
            }
            case 1: {
                // Iterating a CopyOnWriteArraySet walks a snapshot taken when the loop starts, so
                // holders added or removed meanwhile do not disturb this loop.
                for (h_2 holder : (CopyOnWriteArraySet<h_2>) target) {
                    // Holders with d set are skipped entirely. For the others, an arg of -1 only
                    // suppresses the b.a call: c is still set to true and the event still receives
                    // holder.a.
                    if (!holder.d) {
                        if (i != -1) {
                            holder.b.a(i);
                        }
                        holder.c = true;
                        f_2 event = (f_2) extra;
                        event.b(holder.a);
                    }
                }
                break;
            }
            case 2: {
                n_2 cameraStateListener = ((n_2) target);
                cameraStateListener.c(i, (a0.f_2) extra);
                break;
            }
            case 3: {
                ((n_2) target).b(i, (y_2) extra);
                break;
            }
            case 4: {
                a3.y_2 exposureControl = ((a3.y_2) target);
                boolean active = exposureControl.a;
                i_2 completer = (i_2) extra;
                // When a is false, no listener is registered: exposureState.c is reset to 0 under
                // the lock on exposureState.a, and the completer is failed with an exception
                // instead.
                if (!active) {
                    i1_2 exposureState = (i1_2) exposureControl.c;
                    synchronized (exposureState.a) {
                        exposureState.c = 0;
                    }
                    completer.c(new x.n_2("Camera is not active."));
                } else {
                    exposureControl.b();
                    // Both checks pass the condition that e and f are still null, because the
                    // lines below overwrite those fields with the new listener and completer.
                    r9_2.e("mRunningCompleter should be null when starting set a new exposure compensation value", exposureControl.e == null);
                    r9_2.e("mRunningCaptureResultListener should be null when starting set a new exposure compensation value", exposureControl.f == null);
                    h1_2 resultListener = new h1_2(i, completer);
                    exposureControl.f = resultListener;
                    exposureControl.e = completer;
                    l_2 cameraControl = (l_2) exposureControl.b;
                    cameraControl.s(resultListener);
                    cameraControl.E();
                }
                break;
            }
            case 5: {
                ((CameraCaptureSession.CaptureCallback) ((j_2) target).b).onCaptureSequenceAborted((CameraCaptureSession) extra, i);
                break;
            }
            case 6: {
                ((CameraDevice.StateCallback) ((q_2) target).b).onError((CameraDevice) extra, i);
                break;
            }
            // Reached by kind 7 from the third constructor and by any other unmatched kind, so
            // target must then be an r4.a_2.
            default: {
                r4.c_2 dispatcher = ((r4.a_2) target).b;
                dispatcher.g(i, (Serializable) extra);
            }

        }
    }

    /**
     * Sets the same four fields as the first constructor; only the parameter order of extra and
     * arg differs.
     */
    public CallbackRunnable(Object target, Object extra, int arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
        this.arg = arg;
    }

    /**
     * Fixes kind at 7, which run() handles in its default branch.
     */
    public CallbackRunnable(r4.a_2 target, int arg, Serializable extra) {
        this.kind = 7;
        this.target = target;
        this.arg = arg;
        this.extra = extra;
    }
}
