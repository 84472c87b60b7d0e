/*
 * A lazily created singleton that keeps the Activity from the last attach call; notifyState
 * answers MidiPlugin's pending result once and clears it.
 */
package heartbeat;

import android.app.Activity;

import midi.bridge.MidiPlugin;

/**
 * Holds the activity the Flutter page runs in (permission requests and notices go through it) and
 * answers the Dart side's pending "getPermission" call with the state it is told.
 */
public class HeartManager {
    private static HeartManager instance;
    private Activity activity;

    private HeartManager() {
    }

    public static HeartManager getInstance() {
        if (instance == null) {
            synchronized (HeartManager.class) {
                // Checked again inside the lock, so two threads that both saw null still create
                // only one instance.
                if (instance == null) {
                    instance = new HeartManager();
                }
            }
        }
        return instance;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        // Null until attach has run; PermissionRequester.request relies on it being set.
        return activity;
    }

    public void notifyState(int state) {
        if (MidiPlugin.pendingResult != null) {
            MidiPlugin.pendingResult.success(state);
            MidiPlugin.pendingResult = null;
        }
    }
}
