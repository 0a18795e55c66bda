// Stand-in for the registrant that Flutter's tools write (Flutter is a host program that no
// registry here serves): this app has no plug-ins to register.
package io.flutter.plugins;

import io.flutter.embedding.engine.a_2;

public final class GeneratedPluginRegistrant {
    public static void registerWith(a_2 flutterEngine) {
    }
}
