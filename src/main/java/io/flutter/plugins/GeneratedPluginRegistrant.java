/*
 * Creates one MidiPlugin per engine, builds its binding from the engine's application context and
 * binary messenger, attaches it at once, and registers a lifecycle listener that detaches it.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.FlutterEngine;
import midi.bridge.MidiPlugin;

/**
 * The app's plugin registrant, as Flutter's tooling generates it: FlutterActivity calls registerWith
 * when it configures its engine. Each plugin is attached with a binding to the engine and detached
 * when the engine is destroyed.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        final MidiPlugin midiPlugin = new MidiPlugin();
        final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(
                flutterEngine.getApplicationContext(), flutterEngine,
                flutterEngine.getDartExecutor().getBinaryMessenger(), null, null, null);
        midiPlugin.onAttachedToEngine(binding);
        // The lambda captures this same binding, so detach gets the object that attach did.
        flutterEngine.addEngineLifecycleListener(() -> midiPlugin.onDetachedFromEngine(binding));
    }
}
