/*
 * Forwards calls from many interfaces to one stored target, with the int kind picking the branch
 * in the methods that serve several uses (apply_2, d, onFailure and a). Each method casts target
 * to the type its branch expects, so kind and target must be paired when the object is built or
 * the cast throws ClassCastException. Methods such as b, c, get, getVideoPlayer and onMethodCall
 * ignore kind and only delegate. The d method stores or forwards a completer and returns a label
 * string, and a pushes the stored value to the listener it is given.
 */
package com.tortavo.Util;

import android.hardware.camera2.CameraCharacteristics;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.util.Range;

import d1.w_2;

import e0.c0_2;

import f0.d1_2;
import f0.v1_2;

import h3.s_2;

import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.videoplayer.VideoPlayer;
import io.flutter.plugins.videoplayer.platformview.PlatformVideoViewFactory;

import j9.m0_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import k2.t_2;
import k2.v_2;

import n2.h0_2;

import org.apache.tika.sax.SafeContentHandler;

import p3.e_2;

import app.task.k0_2;
import app.task.z_2;

import y.b1_2;
import y.t1_2;

/**
 * One instance serves one role; nothing checks kind against the method being called, so calling a
 * method whose cast does not match target fails at runtime.
 */
public final class CallbackDispatcher implements MethodChannel.MethodCallHandler, n.a_2, g9.d_2, i1.b_2.c_2, KeyEventChannel.EventResponseHandler, PlatformVideoViewFactory.VideoPlayerProvider, o2.h_2.b_2, SafeContentHandler.Output, v.b_2, j0.a_2, n2.n_2.a_2, e_2.d_2 {
   /**
    * Branch selector read by apply_2, d, onFailure and a; a value not named in a switch falls to
    * that method's last branch.
    */
   public final int kind;
   /**
    * Receiver of every forwarded call; its runtime type must match the cast used by the method and
    * kind in use.
    */
   public final Object target;

   public CallbackDispatcher(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Keeps only data as target and fixes kind at 24, which a sends to its last branch, calling d
    * on the listener with data cast to h3.v_2.
    */
   public CallbackDispatcher(s2.b_2.a_2 source, s_2 info, h3.v_2 data, IOException error, boolean flag) {
      this.kind = 24;
      this.target = data;
   }

   public CallbackDispatcher(s2.b_2.a_2 source, Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Ignores kind and requires target to be a z_2.h_2 and input to be null or a Void. A z_2.f_2
    * built around a new condition object is registered through target's a.s, and a p0.p_2 made
    * from a, mode 4 and that listener is passed with a.c to the listener future's b.d.
    */
   @Override
   public n9.d_2 apply(Object input) {
      Void ignored;
      org.bouncycastle.jcajce.provider.digest.a_2 condition;
      i0.c_2 scheduler;
      ignored = (Void)input;
      condition = new org.bouncycastle.jcajce.provider.digest.a_2(6);
      scheduler = ((z_2.h_2)this.target).e;
      long timeoutNanos = z_2.h_2.g;
      TimeUnit unit = TimeUnit.NANOSECONDS;
      // TimeUnit.toMillis truncates, so 1,500,000 ns becomes 1 ms and anything under 1,000,000 ns
      // becomes 0.
      long timeoutMillis = unit.toMillis(timeoutNanos);
      z_2.f_2 resultListener = new z_2.f_2(condition);
      r.k_2 control = ((z_2.h_2)this.target).a;
      control.s(resultListener);
      p0.p_2 removal = new p0.p_2(control, 4, resultListener);
      i1.b_2.d_2 future = resultListener.b;
      future.b.d(removal, control.c);
      // The listener's future, target's e and the millisecond value go to j0.h_2, and i1.b_2.a
      // wraps that as the returned future.
      return i1.b_2.a(new j0.h_2(future, scheduler, timeoutMillis));
   }

   /**
    * Kind 1 unboxes input as a Long for the w_2 target's r, so a null input throws
    * NullPointerException; every other kind expects a t1_2 input and a Range target.
    */
   @Override
   public Object apply_2(Object input) {
      switch(this.kind) {
      case 1:
         long value = (Long)input;
         w_2 source = (w_2)this.target;
         return source.r(value);
      default:
         t1_2 state = (t1_2)input;
         float current = state.c();
         Range range = (Range)this.target;
         // The bounds are cast to Float, so a Range of another number type throws
         // ClassCastException; k0.a_2 receives current, upper, lower and then the f0.c_2.z result,
         // in that order.
         float upper = (Float)range.getUpper();
         float lower = (Float)range.getLower();
         float clamped = f0.c_2.z(state.c(), (Float)range.getLower(), (Float)range.getUpper());
         return new k0.a_2(current, upper, lower, clamped);
      }
   }

   /**
    * Multiplying before dividing keeps sub-second precision: 1,500,000 µs with e of 48,000 gives
    * 72,000,000,000 / 1,000,000 = 72,000, whereas dividing first would give 48,000. The long
    * product wraps past Long.MAX_VALUE. The result goes to h0_2.k with 0 and j - 1.
    */
   @Override
   public long b(long timeUs) {
      p3.v_2 stream = (p3.v_2)this.target;
      return h0_2.k(timeUs * stream.e / 1000000L, 0L, stream.j - 1L);
   }

   @Override
   public void c(long timeUs, n2.v_2 output) {
      p3.f_2.a(timeUs, output, ((j4.d_2)this.target).L);
   }

   /**
    * Kinds 17, 19, 5, 14, 7 and 8 each have their own target type; any other kind expects a
    * v.j_2.a_2 and stores the completer in its b.
    */
   @Override
   public Object d(i1.b_2.a_2 completer) {
      int mode = this.kind;
      Object result;
      if (mode != 17) {
         if (mode != 19) {
            if (mode != 5) {
               if (mode != 14) {
                  if (mode != 7) {
                     if (mode != 8) {
                        v.j_2.a_2 listener = (v.j_2.a_2)this.target;
                        listener.b = completer;
                        result = "RequestCompleteListener[" + listener + "]";
                     } else {
                        v1_2 fetcher = (v1_2)this.target;
                        // The completer goes into an androidx.fragment.app.d_2 task for the
                        // executor from b5.e_2.L(), and the label records SystemClock.uptimeMillis
                        // at the moment d runs.
                        b5.e_2.L().execute(new androidx.fragment.app.d_2(fetcher, 13, completer));
                        result = fetcher + " [fetch@" + SystemClock.uptimeMillis() + "]";
                     }
                  } else {
                     d1_2 surface = (d1_2)this.target;
                     // The write is made while holding surface.a, so code synchronising on that
                     // object sees d set consistently.
                     synchronized(surface.a) {
                        surface.d = completer;
                     }

                     result = "DeferrableSurface-termination(" + surface + ")";
                  }
               } else {
                  p0.q_2 surfaceOutput = (p0.q_2)this.target;
                  surfaceOutput.l = completer;
                  result = "SurfaceOutputImpl close future complete";
               }
            } else {
               c0_2 capture = (c0_2)this.target;
               capture.e = completer;
               result = "CaptureCompleteFuture";
            }
         } else {
            k0_2 availability = (k0_2)this.target;
            // The completer is not touched here; it travels with the target in a p0.p_2 run on
            // target's executor g.
            availability.g.execute(new p0.p_2(availability, 5, completer));
            result = "FetchData for CameraAvailability";
         }
      } else {
         z_2.g_2 torchTask = (z_2.g_2)this.target;
         // Both paths complete the completer with null; b1_2.a and a.u(2) run first only when
         // e.q() is true.
         if (!torchTask.e.q()) {
            completer.b(null);
         } else {
            b1_2.a("Camera2CapturePipeline");
            torchTask.a.u(2);
            completer.b(null);
         }

         result = "EnableTorchInternal";
      }

      return result;
   }

   @Override
   public Object get() {
      // Ignores kind and returns, unchanged, what the s.m_2 target's a gives for
      // FLASH_INFO_AVAILABLE.
      CameraCharacteristics.Key<Boolean> key = CameraCharacteristics.FLASH_INFO_AVAILABLE;
      return ((s.m_2)this.target).a(key);
   }

   @Override
   public VideoPlayer getVideoPlayer(Long id) {
      // The Long id is unboxed for LongSparseArray.get, so a null id throws NullPointerException,
      // and an absent id yields null.
      return (VideoPlayer)((LongSparseArray)this.target).get(id);
   }

   /**
    * Kind 3 reports to the d field of a db.l_2 target, and every other kind reports to a db.n_2
    * target. When the localized message is null, toString() supplies the text, for example
    * "java.io.IOException" for an IOException created without a message.
    */
   @Override
   public void onFailure(Exception error) {
      switch(this.kind) {
      case 3:
         db.l_2 owner = (db.l_2)this.target;
         String message = error.getLocalizedMessage();
         if (message == null) {
            message = error.toString();
         }

         owner.d.a(message);
         break;
      default:
         db.n_2 callback = (db.n_2)this.target;
         String text = error.getLocalizedMessage();
         if (text == null) {
            text = error.toString();
         }

         callback.a(text);
      }

   }

   @Override
   public void onFrameworkResponse(boolean handled) {
      ((KeyboardManager.Responder.OnKeyEventHandledCallback)this.target).onKeyEventHandled(handled);
   }

   /**
    * Ignores kind and passes the call to the static P2PLiveConnect.handleChannelCall, with target
    * cast to P2PLiveConnect.
    */
   @Override
   public void onMethodCall(MethodCall call, MethodChannel.Result result) {
      P2PLiveConnect.handleChannelCall((P2PLiveConnect)this.target, call, result);
   }

   @Override
   public void write(char[] chars, int offset, int length) {
      SafeContentHandler.b((SafeContentHandler)this.target, chars, offset, length);
   }

   /**
    * Kinds 20 and 21 call onCues on a v_2.c_2 listener with an m2.b_2 or m0_2 target, 22 calls
    * onPlayerError with a t_2, and 23 calls a with an r2.e_2. Every other kind, including the 24
    * set by the five-argument constructor, calls d with an h3.v_2.
    */
   @Override
   public void a(Object listener) {
      int mode = this.kind;
      if (mode != 20) {
         if (mode != 21) {
            if (mode != 22) {
               if (mode != 23) {
                  ((s2.b_2)listener).d((h3.v_2)this.target);
               } else {
                  ((s2.b_2)listener).a((r2.e_2)this.target);
               }
            } else {
               ((s2.b_2)listener).onPlayerError((t_2)this.target);
            }
         } else {
            ((v_2.c_2)listener).onCues((m0_2)this.target);
         }
      } else {
         ((v_2.c_2)listener).onCues((m2.b_2)this.target);
      }

   }
}
