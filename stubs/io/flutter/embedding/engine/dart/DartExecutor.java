// Stand-in for the Flutter embedding (no Flutter engine here): the Dart side, in process. A caller
// plays Dart: it sends method calls to named channels and sees every call the app makes back.
package io.flutter.embedding.engine.dart;

import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the app's channel handlers and passes the app's own calls to a listener. */
public class DartExecutor implements BinaryMessenger {
    /** Receives each call the app makes on any channel. */
    public interface AppCallListener {
        void onAppCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile AppCallListener listener;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        onMainThread();
        AppCallListener current = listener;
        if (current != null) {
            current.onAppCall(channel, method, arguments);
        }
    }

    public void setAppCallListener(AppCallListener listener) {
        this.listener = listener;
    }

    /**
     * A call from the Dart side; a channel without a handler answers notImplemented, and a handler
     * that throws answers an error ("error", the exception's message, its stack trace), as the
     * engine does. Like the engine, it takes the app's calls and replies on the main thread only.
     */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        MethodChannel.Result onMain = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                onMainThread();
                reply.success(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onMainThread();
                reply.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                onMainThread();
                reply.notImplemented();
            }
        };
        try {
            handler.onMethodCall(new MethodCall(method, arguments), onMain);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), Log.getStackTraceString(e));
        }
    }

    private static void onMainThread() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new IllegalStateException("channel used off the main thread: " + Thread.currentThread().getName());
        }
    }
}
