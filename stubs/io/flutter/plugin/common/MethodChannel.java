// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel: registers a handler
// for one named channel with the messenger that delivers the Dart side's calls.
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public final class MethodChannel {
    private final FlutterView messenger;
    private final String name;

    public MethodChannel(FlutterView messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Flutter's channel decodes binary messages through a codec; here the handler receives
        // Java objects untouched.
        messenger.setMessageHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);
    }
}
