// Stands in for Flutter's engine: io.flutter.view.TextureRegistry (the app calls none of its members).
package io.flutter.view;

/**
 * Empty, unlike Flutter's, which declares createSurfaceTexture and more.
 */
public interface TextureRegistry {
}
