/*
 * Lays one MidiMessage out with two 0x80 header bytes before it, then cuts the result into packets
 * of at most 20 bytes for BleMidiManager. Each packet after the first starts with a fresh 0x80.
 */
package app.ble;

import midi.MidiMessage;

import java.util.ArrayList;

public class MidiChunker {

    private MidiMessage message;
    private byte[] data;

    public MidiChunker(MidiMessage message) {
        boolean isSysex = message.isSysex();
        this.message = message;
        byte[] body = message.getBytes();
        if (isSysex) {
            data = new byte[body.length + 3];
            data[0] = (byte) 0x80;
            data[1] = (byte) 0x80;
            // For sysex, the body's last byte is replaced by 0x80 and 0xF7: F0 01 02 F7 becomes 80
            // 80 F0 01 02 80 F7.
            System.arraycopy(body, 0, data, 2, body.length - 1);
            data[body.length + 1] = (byte) 0x80;
            data[body.length + 2] = (byte) 0xF7;
        } else {
            data = new byte[body.length + 2];
            data[0] = (byte) 0x80;
            data[1] = (byte) 0x80;
            System.arraycopy(body, 0, data, 2, body.length);
        }
    }

    public ArrayList<byte[]> split() {
        ArrayList<byte[]> packets = new ArrayList<>();
        int len = data.length;
        if (len <= 20) {
            packets.add(data);
            return packets;
        }

        int step = 20 - 1;
        // Each later packet carries 19 data bytes. For 40 bytes, count is 57 / 19 = 3: bytes 0 to
        // 19, then 0x80 plus bytes 20 to 38, then 0x80 plus byte 39.
        int count = (len + 20 - 3) / step;
        for (int pos = 0; pos < count; pos++) {
            if (pos == 0) {
                byte[] packet = new byte[20];
                System.arraycopy(data, 0, packet, 0, packet.length);
                packets.add(packet);
            } else if (pos != count - 1) {
                byte[] packet = new byte[20];
                packet[0] = (byte) 0x80;
                System.arraycopy(data, pos * step + 1, packet, 1, packet.length - 1);
                packets.add(packet);
            } else {
                byte[] packet = new byte[len - pos * step - 1 + 1];
                packet[0] = (byte) 0x80;
                System.arraycopy(data, pos * step + 1, packet, 1, packet.length - 1);
                packets.add(packet);
            }
        }

        return packets;
    }
}
