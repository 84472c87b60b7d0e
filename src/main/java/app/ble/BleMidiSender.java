/*
 * Serves as the MidiOutput for the BLE link: send lays each message out with MidiChunker, splits
 * it into packets of at most 20 bytes and queues them on BleMidiManager, whose timer writes them
 * one by one. One lazily created instance is shared.
 */
package app.ble;

import midi.MidiMessage;
import midi.MidiOutput;

import java.util.ArrayList;

public class BleMidiSender extends MidiOutput {

    private static BleMidiSender instance ;

    private BleMidiSender(){
    }

    public static BleMidiSender getInstance() {
        if (instance == null) {
            synchronized (BleMidiSender.class) {
                if(instance==null){
                    instance = new BleMidiSender();
                }
            }
        }
        return instance;
    }

    @Override
    public void send(final MidiMessage msg) {
        MidiChunker chunker = new MidiChunker(msg);
        ArrayList<byte[]> packets = chunker.split();
        BleMidiManager.getInstance().enqueue(packets);
    }
}
