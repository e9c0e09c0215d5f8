/*
 * Two small helpers: one wraps a payload in a ValueWrapper and hands it to a function, the other
 * builds an error string.
 */
package io.flutter.plugins.camerax;

import functions.UnaryFunction;
import java.io.IOException;
import results.Payload;
import results.ValueWrapper;

public final class CameraXUtils {
    public static void sendWrapped(Payload payload, UnaryFunction handler) {
        handler.apply(new ValueWrapper<>(payload));
    }

    public static String formatError(String prefix, IOException exception) {
        // Appends the exception's toString. For example, prefix "Failed: " with an IOException
        // whose message is "disk" gives "Failed: java.io.IOException: disk". A null prefix throws
        // NullPointerException.
        return new StringBuilder(prefix).append(exception).toString();
    }

}
