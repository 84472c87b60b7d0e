package flutter.plugin.bridge;

import android.content.Context;

import io.flutter.plugin.platform.h_2;
import io.flutter.view.j_2;
import k6.b_2;

public interface PluginBridge {
    interface PathResolver {
        String resolve(String uri);
    }

    class PluginBinding {
        private final Context context;
        private final io.flutter.embedding.engine.a_2 engine;
        private final b_2 binaryMessenger;
        private final j_2 textureRegistry;
        private final h_2 platformViewRegistry;
        private final PathResolver resolver;

        public PluginBinding(
                Context context,
                io.flutter.embedding.engine.a_2 engine,
                b_2 binaryMessenger,
                j_2 textureRegistry,
                h_2 platformViewRegistry,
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

        public b_2 getBinaryMessenger() {
            return binaryMessenger;
        }

        public PathResolver getResolver() {
            return resolver;
        }

        @Deprecated
        public io.flutter.embedding.engine.a_2 getFlutterEngine() {
            return engine;
        }

        public h_2 getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }

    void onAttachedToEngine(PluginBinding binding);

    void onDetachedFromEngine(PluginBinding binding);
}
