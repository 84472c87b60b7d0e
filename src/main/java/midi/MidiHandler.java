/*
 * A single send method, implemented by MidiOutput and its transports.
 */
package midi;

/**
 * Takes MIDI messages going out to a device.
 */
public interface MidiHandler {
    void send(MidiMessage message);
}
