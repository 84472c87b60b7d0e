/*
 * Singleton MIDI output for the USB path that adds no behaviour to MidiOutput; UsbMidiInput's
 * constructor takes it as its output, and getInstance creates it lazily with double-checked
 * locking.
 */
package app.usb;

import midi.MidiOutput;

public class UsbMidiOutput extends MidiOutput {


    private UsbMidiOutput() {

    }

    private static UsbMidiOutput instance;

    public static UsbMidiOutput getInstance() {
        if (UsbMidiOutput.instance == null) {
            synchronized (UsbMidiOutput.class) {
                if (UsbMidiOutput.instance == null) {
                    UsbMidiOutput.instance = new UsbMidiOutput();
                }
            }
        }
        return UsbMidiOutput.instance;
    }


}
