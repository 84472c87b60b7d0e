/*
 * Holds the given array itself, not a copy, so getBytes returns the caller's array.
 */
package midi;

/**
 * One MIDI message as raw bytes; a System Exclusive message starts with 0xF0.
 */
public class MidiMessage {
    protected final byte[] bytes;

    public MidiMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean isSysex() {
        // An empty array is not sysex; & 0xff turns the stored -16 into 240 before the compare.
        return bytes.length > 0 && (bytes[0] & 0xff) == 0xF0;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
