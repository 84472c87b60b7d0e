/*
 * Singleton MIDI input for the USB path: the reader thread calls its two methods, which send
 * received note events and SysEx messages as app broadcasts carrying the raw bytes. Construction
 * links the inherited output to the UsbMidiOutput singleton.
 */
package app.usb;

import android.content.Intent;

import app.common.AppContext;
import app.midi.MidiInput;

public class UsbMidiInput extends MidiInput {

    private static final String ACTION_USB_RECV_MIDI = "action_usb_recv_midi";
    private static final String ACTION_USB_RECV_MIDI_PARAM = "action_usb_recv_midi_param";
    private static final String ACTION_USB_RECV_SYSEX = "action_usb_recv_sysex";
    private static final String ACTION_USB_RECV_SYSEX_PARAM = "action_usb_recv_sysex_param";

    private UsbMidiInput() {
        output = UsbMidiOutput.getInstance();
    }

    private static UsbMidiInput instance;

    /**
     * Double-checked creation: the unsynchronized null test skips locking once the instance
     * exists.
     */
    public static UsbMidiInput getInstance() {
        if (UsbMidiInput.instance == null) {
            synchronized (UsbMidiInput.class) {
                if (UsbMidiInput.instance == null) {
                    UsbMidiInput.instance = new UsbMidiInput();
                }
            }
        }
        return UsbMidiInput.instance;
    }

    /**
     * USB 收到MIDI信息时候广播
     *
     * @param data 收到的数据
     */
    public void broadcastMidi(byte[] data) {

        // In the shown code the extra is the reader's 11-byte array: an 8-byte timestamp followed
        // by three MIDI bytes.
        Intent intent = new Intent(ACTION_USB_RECV_MIDI);
        intent.putExtra(ACTION_USB_RECV_MIDI_PARAM, data);
        AppContext.context.sendBroadcast(intent);

    }

    /**
     * USB 收到SysEx信息时候广播,少于6个字节的数据不广播
     *
     * @param data 收到的数据
     */
    public void broadcastSysex(byte[] data) {
        if (data.length < 6) {
            return;
        }

        Intent intent = new Intent(ACTION_USB_RECV_SYSEX);
        intent.putExtra(ACTION_USB_RECV_SYSEX_PARAM, data);
        AppContext.context.sendBroadcast(intent);

    }

}
