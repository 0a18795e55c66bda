// Stand-in for Flutter's texture registry (Flutter is a host program that no registry here
// serves).
package io.flutter.view;

/**
 * Declares nothing; Flutter's TextureRegistry declares createSurfaceTexture, among others.
 */
public interface d_2 {
}
