// Stands in for Flutter's engine: io.flutter.plugin.platform.PlatformViewRegistry (the app calls none of its members).
package io.flutter.plugin.platform;

/**
 * Empty, unlike Flutter's, which declares registerViewFactory.
 */
public interface PlatformViewRegistry {
}
