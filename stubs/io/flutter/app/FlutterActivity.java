// Stand-in for the Flutter engine's io.flutter.app.FlutterActivity (the host, which no registry
// here serves): a plain Activity whose FlutterView carries the Dart side's method calls.
package io.flutter.app;

import io.flutter.view.FlutterView;

public class FlutterActivity extends android.app.Activity {
    /**
     * The view exists from construction here, and no Dart code runs, whereas Flutter's activity
     * creates its view in onCreate.
     */
    private final FlutterView flutterView = new FlutterView();

    public FlutterView getFlutterView() {
        return flutterView;
    }
}
