package com.tortavo.lemon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs MainActivity under Robolectric with the host's parts (codecs, microphone) and plays the Dart
 * side: method calls to named channels, platform views, lifecycle, and every call the app makes
 * back.
 */
public final class Host {
    /** One call the app made on a channel. */
    public static final class AppCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        AppCall(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return "call " + channel + " " + method + " " + format(arguments);
        }
    }

    /** The reply to one Dart call; done once one of the result methods ran. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done;
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;
        private final Consumer<Reply> onDone;

        Reply(Consumer<Reply> onDone) {
            this.onDone = onDone;
        }

        @Override
        public void success(Object result) {
            finish("success", result, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            finish("error", errorDetails, errorCode, errorMessage);
        }

        @Override
        public void notImplemented() {
            finish("notImplemented", null, null, null);
        }

        private void finish(String kind, Object value, String code, String message) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            done = true;
            onDone.accept(this);
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) {
                return "success " + format(value);
            }
            return "error".equals(kind) ? "error " + code + " " + message : String.valueOf(kind);
        }
    }

    private static final int FRAME_BYTES = 1 << 18;
    private static final int MAX_TASKS = 200;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final FlutterEngine engine;
    public final List<AppCall> appCalls = new ArrayList<>();
    /** Bytes the host's video decoders have taken, per decoder type. */
    public final Map<String, AtomicLong> decodedBytes = new TreeMap<>();

    public Host(Consumer<Object> printer) {
        // The host's codecs pass their input through; its microphone is HostMicrophone.
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(115200, 115200, copy));
        for (String type : new String[] {"video/avc", "video/hevc"}) {
            AtomicLong count = new AtomicLong();
            decodedBytes.put(type, count);
            ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES, (in, out) -> {
                count.addAndGet(in.remaining());
                out.put(in);
            }));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = activity.getFlutterEngine();
        engine.getDartExecutor().setAppCallListener((channel, method, arguments) -> {
            AppCall call = new AppCall(channel, method, arguments);
            synchronized (appCalls) {
                appCalls.add(call);
            }
            printer.accept(call);
        });
    }

    /** Sends a method call from the Dart side and runs what it posts to the main looper. */
    public Reply call(String channel, String method, Object arguments, Consumer<Reply> onDone) {
        Reply reply = new Reply(onDone);
        engine.getDartExecutor().callFromDart(channel, method, arguments, reply);
        runMainLooper();
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, r -> { });
    }

    public PlatformView createView(String viewType, int id, Object args) {
        PlatformView view = engine.getPlatformViewRegistry().createView(viewType, id, args);
        runMainLooper();
        return view;
    }

    public void disposeView(int id) {
        engine.getPlatformViewRegistry().disposeView(id);
    }

    public void lifecycle(String step) {
        switch (step) {
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "destroy":
                controller.pause().stop().destroy();
                break;
            default:
                throw new IllegalArgumentException("Unknown lifecycle step: " + step);
        }
    }

    /** Lets time pass while the main looper runs what other threads post to it. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            runMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the tasks due on the main looper, at most MAX_TASKS: a decoder's callbacks post the next
     * one at once, so the looper is never idle while a codec runs.
     */
    private static void runMainLooper() {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        for (int i = 0; i < MAX_TASKS && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** Waits up to timeoutMillis for the n-th (from 1) call of method on channel; null if none. */
    public AppCall awaitCall(String channel, String method, int n, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            List<AppCall> matches = calls(channel, method);
            if (matches.size() >= n) {
                return matches.get(n - 1);
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            pump(20);
        }
    }

    public AppCall awaitCall(String channel, String method, long timeoutMillis) {
        return awaitCall(channel, method, 1, timeoutMillis);
    }

    public List<AppCall> calls(String channel, String method) {
        List<AppCall> matches = new ArrayList<>();
        synchronized (appCalls) {
            for (AppCall call : appCalls) {
                if (call.channel.equals(channel) && call.method.equals(method)) {
                    matches.add(call);
                }
            }
        }
        return matches;
    }

    /** Waits up to timeoutMillis for the reply. */
    public Reply await(Reply reply, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!reply.done && System.currentTimeMillis() < end) {
            pump(20);
        }
        return reply;
    }

    /** Values as the start prints them: maps with sorted keys, and byte[] as its length. */
    public static String format(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            Map<String, String> sorted = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sorted.put(String.valueOf(entry.getKey()), format(entry.getValue()));
            }
            return sorted.toString();
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(format(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }
}
