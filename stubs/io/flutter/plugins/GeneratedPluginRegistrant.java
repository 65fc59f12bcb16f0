// Stand-in for the registrant that Flutter generates from the app's plugins. This app's plugins
// are unknown here, so it registers none.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity activity) {
    }
}
