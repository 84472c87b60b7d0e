/*
 * Holds one Android Context in a static field, null until assigned.
 */
package app.common;

import android.content.Context;

/**
 * The application context shared by the MIDI code; MidiPlugin sets it when attached to the engine.
 */
public class AppContext {
    public static Context context;
}
