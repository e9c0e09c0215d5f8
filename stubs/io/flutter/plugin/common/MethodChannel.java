// Stand-in for the Flutter embedding (no Flutter engine here): a named channel over the
// in-process messenger.
package io.flutter.plugin.common;

/** A named channel for method calls in both directions. */
public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.invokeMethod(name, method, arguments);
    }

    /** The reply to one call; exactly one of its methods is meant to be called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    /** Handles the calls that arrive from the Dart side. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
