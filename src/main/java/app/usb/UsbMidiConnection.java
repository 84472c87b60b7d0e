/*
 * Wraps a claimed USB MIDI interface. The constructor picks its bulk IN and OUT endpoints, and the
 * send methods pack outgoing bytes into 4-byte USB MIDI event packets on OUT. A background
 * ReadThread polls IN, unpacks the packets and hands note and SysEx messages to the UsbMidiInput
 * singleton for broadcast. startReading must follow construction for input to arrive, and
 * stopReading only flags the thread to end.
 */
package app.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

import app.common.Logger;

/**
 * 构造UsbMidiConnection先流工作准备
 */
public class UsbMidiConnection {
    /**
     * The caller opens and owns this connection; this class does not close it.
     */
    private UsbDeviceConnection connection;
    UsbEndpoint outEndpoint = null, inEndpoint = null;

    private ReadThread readThread = null;

    public UsbMidiConnection(UsbDeviceConnection connection, UsbInterface usbInterface, Context context) {
        this.connection = connection;
        // 找到 IN 和 OUT 端点
        UsbEndpoint foundOut = null;
        UsbEndpoint foundIn = null;
        // Only bulk endpoints count; if several share a direction, the last one found is kept.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) { // Master->Guest 上位机发出给下位机的通道
                    foundOut = endpoint; // OUT 端点
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) { // Guest->Master 下位机发出 上位机接收的通道
                    foundIn = endpoint; // IN 端点
                }
            }
        }

        // A missing direction aborts construction, so every instance holds both endpoints.
        if (foundIn == null || foundOut == null) {
            throw new RuntimeException("not all endpoints found");
        }
        outEndpoint = foundOut;
        inEndpoint = foundIn;
    }

    /**
     * 将 long 时间戳转为 byte[]
     **/
    private byte[] timestampToBytes(long timestamp) {
        // 11 bytes: the 8-byte big-endian timestamp goes here, and forwardMidi fills the last
        // three slots with the MIDI message.
        byte[] buffer = new byte[11];
        for (int i = 0; i < 8; i++) { // 高位在前
            // The shift is 56 for i = 0, which puts the top byte first, and 0 for i = 7, which
            // puts the lowest byte last.
            buffer[i] = (byte) ((timestamp >> (64 - (i + 1) * 8)) & 0xFF);
        }
        return buffer;
    }

    /**
     * 发送短消息
     */
    public void sendShortMessage(byte[] data) {
        // A single 4-byte packet holds the code index number from the status byte's high nibble,
        // then the message bytes; e.g. note on 0x91 0x3C 0x64 becomes 0x09 0x91 0x3C 0x64, and a
        // two-byte message leaves the last byte 0.
        byte[] sysex = new byte[4];
        //消息的第一个位置决定了是PlayNote事件还是ControlChange等
        byte msgBit = (byte) ((data[0] >> 4) & 0xf);
        sysex[0] = msgBit;
        for (int i = 0; i < data.length; i++) {
            sysex[i + 1] = data[i];
        }
        // Uses a 100 ms timeout; the count of bytes transferred is not checked.
        connection.bulkTransfer(outEndpoint, sysex, 4, 100);
    }

    /**
     * 发送SysEx数据
     */
    public void sendSysex(byte[] data) {
        // Splits data into 4-byte packets of 3 bytes each; no data goes out as a zero-length
        // transfer (the heartbeat's keep-alive answer). Every
        // packet but the last uses CIN 4. The last one uses CIN 5, 6 or 7 for 1, 2 or 3 remaining
        // bytes. E.g. 7 bytes give a 12-byte buffer: two CIN-4 packets, then CIN 5 with one byte.
        if (data.length == 0) {
            connection.bulkTransfer(outEndpoint, data, 0, 100);
            return;
        }
        // Rounds up to whole packets: 6 bytes need 2 packets (8 bytes), and 4 bytes also need 2.
        int remainder = data.length % 3 == 0 ? 0 : 1;
        int totalLength = (data.length / 3 + remainder) * 4;
        byte[] sysex = new byte[totalLength];
        //满包直接添加
        int dataIndex;
        // Fills every packet except the last; after the loop, dataIndex is the last packet's index
        // and dataIndex * 3 is the first byte not yet packed.
        for (dataIndex = 0; dataIndex < (totalLength / 4 - 1); dataIndex++) {
            int currentDataIndex = dataIndex * 4;
            sysex[currentDataIndex] = (byte) 0x4;// CIN 4: SysEx 开始或继续
            sysex[currentDataIndex + 1] = data[dataIndex * 3];
            sysex[currentDataIndex + 2] = data[dataIndex * 3 + 1];
            sysex[currentDataIndex + 3] = data[dataIndex * 3 + 2];
        }
        //最后一条不满的
        //设置结束包的 CIN (5-7)
        byte endCin = (byte) (data.length - dataIndex * 3 + 4);
        sysex[totalLength - 4] = endCin;
        //判断有无数据
        if ((data.length - dataIndex * 3) >= 0) {
            // Copies the 1 to 3 remaining bytes right after the CIN byte; the unused tail of a
            // short final packet stays 0.
            System.arraycopy(data, dataIndex * 3, sysex, totalLength - 3, data.length - dataIndex * 3);
        }
        Logger.logBytes("上位机发送数据 " + System.currentTimeMillis(), data);
        connection.bulkTransfer(outEndpoint, sysex, totalLength, 100);
    }

    /**
     * 独立线程读取MIDI消息
     */
    private class ReadThread extends Thread {
        /**
         * Sized to the IN endpoint's max packet size, which the outer constructor has already set
         * before the thread object is created.
         */
        private byte rawdata[] = new byte[inEndpoint.getMaxPacketSize()];
        private long noteOn = 0; // 内部计数,note on 的次数
        private long noteOff = 0; // 内部计数,note off 的次数
        /**
         * Collects SysEx bytes across packets until an end packet flushes them; only the reading
         * thread touches it.
         */
        ArrayList<Byte> dataList = new ArrayList<>(10000);
        /**
         * volatile, so the loop sees a flag that requestStop sets from another thread.
         */
        private volatile boolean deviceChange = false;

        /**
         * 接收到的数据包含在rawdata数组中,根据USBMIDI规范解析
         * 协议规范是4个字节表示一个数据帧,其内容大致为:
         * / CableNumber+CodeIndexNumber/MIDI_0/MIDI_1/MIDI_2/
         */
        private void parseData(byte[] rawdata, int rawDataLen, long timestamp) {
            // Trailing bytes that do not fill a whole 4-byte packet are ignored.
            int size = rawDataLen / 4;
            for (int i = 0; i < size; i++) {
                int readIdx = i * 4;
                // The low nibble of the first byte is the code index number; the high nibble, the
                // cable number, is discarded, so all cables are merged.
                byte code = (byte) (rawdata[readIdx] & 15);
                byte b2 = rawdata[readIdx + 1];
                byte b3;
                byte b4;
                switch (code) {
                    case 4: // 4: Sysex starts or continues
                        dataList.add(b2);
                        dataList.add(rawdata[readIdx + 2]);
                        dataList.add(rawdata[readIdx + 3]);
                        break;
                    case 5: // 5: Sysex ends with 1 byte
                    case 6: // 6: Sysex ends with 2 bytes
                    case 7: // 7: Sysex ends with 3 bytes
                        dataList.add(b2);
                        // CIN 5 keeps one byte, 6 keeps two and 7 keeps three; the end packet then
                        // dispatches the whole collected message.
                        if (code > 0x5) {
                            dataList.add(rawdata[readIdx + 2]);
                            if (code > 0x6) {
                                dataList.add(rawdata[readIdx + 3]);
                            }
                        }
                        flushPending(dataList);
                        break;
                    case 0x08:// 通道消息
                    case 0x09:
                    case 0x0a:
                    case 0x0b:
                    case 0x0c:
                    case 0x0d:
                    case 0x0e:
                        b3 = rawdata[readIdx + 2];
                        b4 = rawdata[readIdx + 3];
                        forwardMidi(b2, b3, b4, timestamp);
                        // 继续执行: 通道消息之后同样清空未完成的 SysEx 数据
                    case 15: // 15: Single byte
                        dataList.clear();
                        break;
                    // Other code index numbers, such as 2 or 3, are skipped and leave the
                    // collected SysEx bytes in place.
                    default:
                        break;
                }
            }
        }

        private void forwardMidi(byte stateByte, byte b1, byte b2, long timestamp) {
            // Only note off and note on are broadcast; other channel messages that parseData
            // passes on, such as control change, go no further.
            int channelCode = stateByte & 0xf0;
            int channel = stateByte & 0xf;
            switch (channelCode) {
                case 0x80: // note off
                    byte[] bytes = timestampToBytes(timestamp);
                    byte[] midi = new byte[]{(byte) (0x80 | channel), b1, b2};
                    noteOff++;
                    System.arraycopy(midi, 0, bytes, 8, 3);
                    Logger.logBytes("下位机发送MIDI " + timestamp, bytes);
                    UsbMidiInput.getInstance().broadcastMidi(bytes);
                    break;
                case 0x90: // note on, 力度为 0 时按 note off 处理
                    // A note on with velocity 0 is sent on as status 0x80 with the same channel,
                    // key and zero velocity, and is counted as a note off.
                    if (b2 != 0x0) {
                        noteOn++;
                        byte[] bytes2 = timestampToBytes(timestamp);
                        byte[] midi2 = new byte[]{(byte) (0x90 | channel), b1, b2};
                        System.arraycopy(midi2, 0, bytes2, 8, 3);
                        Logger.logBytes("下位机发送MIDI " + timestamp, bytes2);
                        UsbMidiInput.getInstance().broadcastMidi(bytes2);
                    } else {
                        byte[] bytes3 = timestampToBytes(timestamp);
                        byte[] midi3 = new byte[]{(byte) (0x80 | channel), b1, b2};
                        System.arraycopy(midi3, 0, bytes3, 8, 3);
                        noteOff++;
                        Logger.logBytes("下位机发送MIDI " + timestamp, bytes3);
                        UsbMidiInput.getInstance().broadcastMidi(bytes3);
                    }
                    break;
            }
        }

        /**
         * Copies the pending bytes into an array before clearing the list, so the dispatched array
         * is independent of later reads.
         */
        private void flushPending(ArrayList<Byte> pending) {
            byte[] sysex = new byte[pending.size()];
            for (int j = 0; j < pending.size(); j++) {
                sysex[j] = pending.get(j);
            }
            dispatchSysex(sysex);
            pending.clear();
        }

        /**
         * 下位机发送
         */
        private void dispatchSysex(byte[] bytes) {
            Logger.logBytes("下位机发送数据 " + System.currentTimeMillis(), bytes);
            UsbMidiInput.getInstance().broadcastSysex(bytes);
        }

        public void requestStop() {
            deviceChange = true;
        }

        /**
         * Each pass waits up to 100 ms in bulkTransfer, so a stop request takes effect once the
         * current wait ends; zero or negative results are skipped, and exceptions are printed
         * without ending the loop.
         */
        @Override
        public void run() {
            dataList.clear();
            while (!deviceChange) {
                try {
                    int numberBytes = connection.bulkTransfer(inEndpoint, rawdata, rawdata.length, 100);
                    if (numberBytes > 0) {
                        parseData(rawdata, numberBytes, System.currentTimeMillis()); // 从MIDI设备中获取数据,转换格式
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * A running reader is only flagged, not joined, so it may finish its current transfer while
     * the new one starts.
     */
    public void startReading() {
        if (readThread != null) {
            readThread.requestStop();
        }
        readThread = new ReadThread();
        readThread.start();
    }

    /**
     * Clearing the reference makes a second call do nothing.
     */
    public void stopReading() {
        if (readThread != null) {
            readThread.requestStop();
            readThread = null;
        }
    }
}
