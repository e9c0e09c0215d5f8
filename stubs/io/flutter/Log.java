// Stand-in for the Flutter embedding (no Flutter engine here): Flutter's log facade over android.util.Log.
package io.flutter;

/** Forwards to android.util.Log, as the embedding's own Log does. */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
