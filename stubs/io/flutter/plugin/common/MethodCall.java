// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodCall: a method name and its
// arguments, a map from name to value as Flutter's codec delivers them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's MethodCall also reads JSONObject arguments; here they fail the Map cast.
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
