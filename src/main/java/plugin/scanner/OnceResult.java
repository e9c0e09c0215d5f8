/*
 * Wraps a Flutter method-channel result so that replyOnce delivers at most one success value,
 * posted as a kind-0 TaskRunnable onto the main looper through a shared Handler; the class also
 * owns a static pool of eight worker threads.
 */
package plugin.scanner;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rb.h_2;

/**
 * Sends a single reply to a Flutter method call on the main thread; later replies are ignored.
 */
public abstract class OnceResult {
    public static final ExecutorService executor;
    public static final Handler mainHandler;
    public MethodChannel.Result result;
    public boolean replied;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        ExecutorService fixedPool = Executors.newFixedThreadPool(8);
        h_2.d(fixedPool, "newFixedThreadPool(...)");
        executor = fixedPool;
    }

    public OnceResult(MethodChannel.Result result) {
        this.result = result;
    }

    public final void replyOnce(Serializable serializable) {
        if (this.replied) {
            return;
        }
        // Marking replied before posting makes any later call return early, even before the first
        // reply has run.
        this.replied = true;
        MethodChannel.Result result = this.result;
        this.result = null;
        mainHandler.post(new TaskRunnable(result, serializable));
    }
}
