/*
 * Function that feeds a ResultCompat to the handleResult of one of two Flutter-method runnables
 * and returns that handler's result. Kind 0 uses the analyzer runnable; any other kind uses the
 * system-services-manager runnable.
 */
package io.flutter.plugins.camerax;

import functions.UnaryFunction;

public final class ResultCompatFunction implements UnaryFunction {
    public final int kind;
    public final ProxyApiRegistrar.FlutterMethodRunnable runnable;

    @Override
    public Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                // The runnable must be of the class the kind selects and obj a ResultCompat, or
                // these casts throw ClassCastException.
                return AnalyzerProxyApi$AnalyzerImpl$1.handleResult((AnalyzerProxyApi$AnalyzerImpl$1) this.runnable, (ResultCompat) obj);
            default:
                return SystemServicesManagerProxyApi$SystemServicesManagerImpl$1.handleResult((SystemServicesManagerProxyApi$SystemServicesManagerImpl$1) this.runnable, (ResultCompat) obj);
        }
    }

    public ResultCompatFunction(ProxyApiRegistrar.FlutterMethodRunnable flutterMethodRunnable, int kind) {
        this.kind = kind;
        this.runnable = flutterMethodRunnable;
    }

}
