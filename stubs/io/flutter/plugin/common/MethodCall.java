// Stand-in for the Flutter embedding (no Flutter engine here): a method call on a channel.
package io.flutter.plugin.common;

import java.util.Map;

import org.json.JSONObject;

/** A method name with its arguments, as the Dart side sent them. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a Map or a JSONObject, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            return (T) ((JSONObject) arguments).opt(key);
        }
        return null;
    }
}
