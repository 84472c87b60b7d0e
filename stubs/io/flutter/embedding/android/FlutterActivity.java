// Stands in for Flutter's engine: io.flutter.embedding.android.FlutterActivity, the activity hosting a FlutterEngine.
// onCreate creates the engine and configures it; configureFlutterEngine runs the app's generated plugin
// registrant (io.flutter.plugins.GeneratedPluginRegistrant.registerWith(FlutterEngine)) found by reflection;
// onDestroy destroys the engine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the engine object is made here: unlike Flutter, no native engine starts, no view is
        // attached and no Dart code runs.
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            Log.w("FlutterActivity", "No GeneratedPluginRegistrant: no plugins registered");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Plugin registration failed", e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null) {
            flutterEngine.destroy();
            flutterEngine = null;
        }
    }
}
