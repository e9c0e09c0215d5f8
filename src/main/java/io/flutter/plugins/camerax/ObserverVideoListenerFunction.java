/*
 * Function that feeds a ResultCompat to the handleResult of one of two Flutter-method runnables
 * and returns that handler's result. Kind 0 uses the observer runnable; any other kind uses the
 * video-record-event-listener runnable.
 */
package io.flutter.plugins.camerax;

import functions.UnaryFunction;

public final class ObserverVideoListenerFunction implements UnaryFunction {
    public final int kind;
    public final ProxyApiRegistrar.FlutterMethodRunnable runnable;

    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                // Both the stored runnable and the argument are cast, so the runnable must be of
                // the class the kind selects and obj a ResultCompat. Otherwise a
                // ClassCastException is thrown.
                return ObserverProxyApi$ObserverImpl$1.handleResult((ObserverProxyApi$ObserverImpl$1) this.runnable, (ResultCompat) obj);
            default:
                return VideoRecordEventListenerProxyApi$VideoRecordEventListenerImpl$1.handleResult((VideoRecordEventListenerProxyApi$VideoRecordEventListenerImpl$1) this.runnable, (ResultCompat) obj);
        }
    }

    public ObserverVideoListenerFunction(ProxyApiRegistrar.FlutterMethodRunnable flutterMethodRunnable, int kind) {
        this.kind = kind;
        this.runnable = flutterMethodRunnable;
    }
}
