// Stands in for Flutter's engine: io.flutter.embedding.engine.FlutterEngine. It holds the DartExecutor
// and tells its lifecycle listeners when it is destroyed (plugins detach there).
package io.flutter.embedding.engine;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    public interface EngineLifecycleListener {
        void onEngineWillDestroy();
    }

    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<EngineLifecycleListener> listeners = new ArrayList<>();

    /**
     * Unlike Flutter's engine, this constructor loads nothing native and starts no Dart isolate.
     */
    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getApplicationContext() {
        return context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        listeners.add(listener);
    }

    public void destroy() {
        for (EngineLifecycleListener listener : new ArrayList<>(listeners)) {
            listener.onEngineWillDestroy();
        }
        listeners.clear();
    }
}
