// Stand-in for the Flutter engine's FlutterView in its part as the channels' messenger: it hands a
// method call from the Dart side to the handler of the named channel and the reply back. It draws
// nothing.
package io.flutter.view;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * The Dart side's invokeMethod: returns what the handler gives to success (null when it does
     * not reply), and throws IllegalStateException with the error code when it replies an error.
     */
    public Object invokeMethod(String channel, String method, Map<String, Object> arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        Object[] reply = new Object[1];
        String[] error = new String[1];
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                error[0] = errorCode;
            }
        });
        // The reply is read as soon as onMethodCall returns, so one sent later from another thread
        // is lost, whereas Flutter delivers late replies to the Dart side.
        if (error[0] != null) {
            throw new IllegalStateException(error[0]);
        }
        return reply[0];
    }
}
