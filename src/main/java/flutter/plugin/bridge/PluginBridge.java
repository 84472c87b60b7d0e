package flutter.plugin.bridge;

import android.content.Context;

import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;

public interface PluginBridge {
    interface PathResolver {
        String resolve(String uri);
    }

    class PluginBinding {
        private final Context context;
        private final FlutterEngine engine;
        private final BinaryMessenger binaryMessenger;
        private final TextureRegistry textureRegistry;
        private final PlatformViewRegistry platformViewRegistry;
        private final PathResolver resolver;

        public PluginBinding(
                Context context,
                FlutterEngine engine,
                BinaryMessenger binaryMessenger,
                TextureRegistry textureRegistry,
                PlatformViewRegistry platformViewRegistry,
                PathResolver resolver) {
            this.context = context;
            this.engine = engine;
            this.binaryMessenger = binaryMessenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
            this.resolver = resolver;
        }

        public Context getContext() {
            return context;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public PathResolver getResolver() {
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

    void onAttachedToEngine(PluginBinding binding);

    void onDetachedFromEngine(PluginBinding binding);
}
