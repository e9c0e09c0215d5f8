// Stand-in for the Flutter embedding (no Flutter engine here): the in-process messenger between
// the app's channels and the Dart side. Messages stay Java objects; nothing is serialised.
package io.flutter.plugin.common;

/** What a MethodChannel needs from its messenger. */
public interface BinaryMessenger {
    /** Sets (or with null clears) the handler for calls the Dart side makes on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call the app makes on a channel to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
