// Stand-in for Flutter's platform view registry (Flutter is a host program that no registry
// here serves).
package io.flutter.plugin.platform;

/**
 * Declares nothing; Flutter's PlatformViewRegistry declares registerViewFactory.
 */
public interface h_2 {
}
