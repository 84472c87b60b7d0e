/*
 * Counts the app's started activities through lifecycle callbacks that it registers when it is
 * made. It calls every listener's onForeground when the count rises from 0, and applyPendingIcon
 * when the count falls back to 0. One registry is kept per Application, and getInstance replaces
 * it when asked with another application. Listeners are called from a copy of the list, so a
 * listener may register or unregister itself during the call.
 */
package util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners when the app goes to the background (no activity of it started any more)
 * and when it comes back to the foreground.
 */
public class ListenerRegistry implements Application.ActivityLifecycleCallbacks {

    public interface IconChangeListener {
        /** The app went to the background. */
        void applyPendingIcon();

        /** The app came back to the foreground. */
        void onForeground();
    }

    private static ListenerRegistry instance;

    private final Application application;
    private final List<IconChangeListener> listeners = new ArrayList<>();
    private int startedActivities;

    private ListenerRegistry(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    /** The registry of the running application (one per process). */
    public static synchronized ListenerRegistry getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new ListenerRegistry(application);
        }
        return instance;
    }

    public void register(IconChangeListener listener) {
        // Registering the same listener twice keeps one entry, so it is told only once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(IconChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Because of the post-increment, only the start that finds the count at 0 reports the
        // foreground.
        if (startedActivities++ == 0) {
            for (IconChangeListener listener : new ArrayList<>(listeners)) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Going from one activity to another keeps the app in the foreground: the new one starts
        // before the old one stops, so the count goes 1, 2, 1 and never reaches 0. A stop that
        // arrives while the count is already 0 is ignored rather than taking it negative.
        if (startedActivities > 0 && --startedActivities == 0) {
            for (IconChangeListener listener : new ArrayList<>(listeners)) {
                listener.applyPendingIcon();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
