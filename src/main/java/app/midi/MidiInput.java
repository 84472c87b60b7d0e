/*
 * Only holds a protected MidiOutput reference, null until a subclass sets it.
 */
package app.midi;

import midi.MidiOutput;

/**
 * A MIDI input, paired with the output that goes back to the same device.
 */
public class MidiInput {
    protected MidiOutput output;
}
