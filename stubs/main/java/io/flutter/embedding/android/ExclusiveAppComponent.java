// Stand-in for a Flutter type (Flutter is a host program that no registry here serves).
package io.flutter.embedding.android;

/**
 * Declares nothing; Flutter's ExclusiveAppComponent declares detachFromFlutterEngine and
 * getAppComponent.
 */
public interface ExclusiveAppComponent<T> {
}
