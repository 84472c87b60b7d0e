/*
 * Publishes bytes received over BLE to the rest of the app as Android broadcasts through
 * AppContext.context: channel messages go out under one action and sysex under another, with sysex
 * logged first along with its receive time. One lazily created instance is shared, and
 * BleMidiManager points dataHandler at BleMidiSender on connect and clears it on disconnect.
 */
package app.ble;

import android.content.Intent;
import midi.MidiHandler;
import app.common.AppContext;
import app.common.Logger;

public class BleDataBroadcaster {

    private static BleDataBroadcaster instance ;

    private BleDataBroadcaster(){}

    public static BleDataBroadcaster getInstance() {
        if (instance == null) {
            synchronized (BleDataBroadcaster.class) {
                if(instance==null){
                    instance = new BleDataBroadcaster();
                }
            }
        }
        return instance;
    }

    protected MidiHandler dataHandler = BleMidiSender.getInstance();

    /**
     * Called by BleMidiManager.emitMidi with 11 bytes: an 8-byte big-endian timestamp, then the
     * MIDI message.
     */
    public void broadcastMidi(byte[] arg) {
        Intent intent = new Intent("action_ble_recv_midi");
        intent.putExtra("action_ble_recv_midi_param",
                arg);
        AppContext.context.sendBroadcast(intent);
    }

    public void broadcastSysex(long ts, byte[] arg) {
        Logger.logBytes("接收蓝牙数据" + ts, arg);
        Intent intent = new Intent("action_ble_recv_sysex");
        intent.putExtra("action_ble_recv_sysex_param", arg);
        AppContext.context.sendBroadcast(intent);
    }

    public void setDataHandler(MidiHandler handler) {
        dataHandler = handler;
    }
}
