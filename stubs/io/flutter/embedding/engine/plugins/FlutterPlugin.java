// Stands in for Flutter's engine: io.flutter.embedding.engine.plugins.FlutterPlugin and the binding
// a plugin is attached with.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    /**
     * Flutter's FlutterAssets also has a package-qualified overload and getAssetFilePathBySubpath;
     * this one has only the single-argument lookup.
     */
    interface FlutterAssets {
        String getAssetFilePathByName(String uri);
    }

    class FlutterPluginBinding {
        private final Context context;
        private final FlutterEngine engine;
        private final BinaryMessenger binaryMessenger;
        /**
         * Stored but never returned: Flutter's binding exposes it through getTextureRegistry,
         * which this stub lacks.
         */
        private final TextureRegistry textureRegistry;
        private final PlatformViewRegistry platformViewRegistry;
        private final FlutterAssets resolver;

        public FlutterPluginBinding(
                Context context,
                FlutterEngine engine,
                BinaryMessenger binaryMessenger,
                TextureRegistry textureRegistry,
                PlatformViewRegistry platformViewRegistry,
                FlutterAssets resolver) {
            this.context = context;
            this.engine = engine;
            this.binaryMessenger = binaryMessenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
            this.resolver = resolver;
        }

        public Context getApplicationContext() {
            return context;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public FlutterAssets getFlutterAssets() {
            return resolver;
        }

        @Deprecated
        public FlutterEngine getFlutterEngine() {
            return engine;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);
}
