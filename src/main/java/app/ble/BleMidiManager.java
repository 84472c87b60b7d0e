/*
 * Drives one BLE MIDI connection over GATT in both directions. enqueue queues outgoing packets,
 * and sendNextPacket writes one per 50 ms pollTimer tick, but only while writeReady is set; each
 * accepted write clears it and onCharacteristicWrite sets it again. Notifications from the MIDI
 * characteristic go to parseIncoming, which gathers fragments in msgBuffer, rebuilds sysex and
 * channel messages and hands them to BleDataBroadcaster. connect must run first, and the write
 * target exists only after services are discovered; packetList is shared with the timer thread
 * under lock.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import app.common.AppContext;
import app.common.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleMidiManager {

    /**
     * Any byte at or above this has its high bit set and is read as a header, timestamp or status
     * byte; data bytes are below it.
     */
    private static final int STATUS = 0x80;
    private static final int SYSEX = 0xF0;
    private static final int NOTE_OFF = 0x80;
    private static final int NOTE_ON = 0x90;
    private static final int POLYPHONIC_KEY_PRESSURE = 0xA0;
    private static final int CONTROL_CHANGE = 0xB0;
    private static final int PROGRAM_CHANGE = 0xC0;
    private static final int CHANNEL_PRESSURE = 0xD0;
    private static final int PITCH_WHEEL = 0xE0;
    /**
     * Client Characteristic Configuration descriptor; writing the enable value to it makes the
     * peripheral send notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Shared by all connections: each CONNECTED event schedules a new pollTask on it, and a
     * disconnect cancels that task.
     */
    public static final Timer pollTimer = new Timer();
    /**
     * True while no characteristic write is waiting for its onCharacteristicWrite; sendNextPacket
     * does nothing while it is false.
     */
    public static boolean writeReady = false;
    private static BleMidiManager instance;
    private BluetoothGatt gatt;
    private String address;
    /**
     * Outgoing packets in send order; the head leaves only after it has been written, and every
     * access goes through lock.
     */
    private LinkedList<byte[]> packetList = new LinkedList<byte[]>();
    private TimerTask pollTask;
    private Lock lock = new ReentrantLock();
    private BluetoothDevice device;
    private int state = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Incoming bytes kept across notifications; indexes 0 and 1 hold the first packet's header and
     * timestamp, so message bytes are read from index 2.
     */
    private ArrayList<Byte> msgBuffer = new ArrayList<Byte>();

    /**
     * Holds at most one characteristic, because setupServices clears the list before adding.
     */
    private ArrayList<BluetoothGattCharacteristic> writeCharacteristics =
            new ArrayList<BluetoothGattCharacteristic>();

    private BleMidiManager() {
    }

    public static BleMidiManager getInstance() {
        if (instance == null) {
            synchronized (BleMidiManager.class) {
                if(instance==null){
                    instance = new BleMidiManager();
                }
            }
        }
        return instance;
    }
    private boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    private byte[] replaceTailWithF8(byte[] src) {
        return replaceTail(src, (byte) 0xF8);
    }

    private byte[] replaceTailWithF7(byte[] src) {
        return replaceTail(src, (byte) 0xF7);
    }

    /**
     * When the byte before the last has its high bit set, that byte is dropped and the last byte
     * becomes tail; arrays under 3 bytes pass unchanged. Example: F0 01 02 85 F7 becomes F0 01 02
     * F7, the copy keeping the first 3 bytes and ending with the tail.
     */
    private byte[] replaceTail(byte[] src, byte tail) {
        if (src != null && src.length >= 3) {
            if ((0xff & src[src.length - 2]) >= STATUS) {
                byte[] trimmed = new byte[src.length - 1];
                System.arraycopy(src, 0, trimmed, 0, trimmed.length - 1);
                trimmed[trimmed.length - 1] = tail;
                src = trimmed;
            }
        }
        return src;
    }

    /**
     * Runs on the timer thread and sends at most one packet per tick, so a message split into
     * several packets takes several ticks. A packet leaves the queue only when isMessageComplete
     * accepts it and writePacket succeeds; otherwise it is retried next tick. A lost connection or
     * any exception empties the whole queue.
     */
    private void sendNextPacket() {
        if (!writeReady) {
            return;
        }
        lock.lock();
        try {
            if (isConnected()) {
                if (packetList.size() > 0) {
                    byte[] firstPacket = packetList.getFirst();
                    if (isMessageComplete(firstPacket) && writePacket(firstPacket)) {
                        packetList.removeFirst();
                    }
                }
            } else {
                packetList.clear();
            }
        } catch (Exception e) {
            packetList.clear();
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * A range that starts below 0 or runs past the array adds nothing, as does length 0.
     */
    private void appendBytes(List<Byte> target, byte[] from, int offset, int length) {
        if (offset < 0 || length + offset > from.length) {
            return;
        }
        for (int index = offset; index < offset + length; index++) {
            target.add(from[index]);
        }
    }

    /**
     * Clearing address as well makes the next connect open a new GATT client instead of
     * reconnecting the old one.
     */
    private void closeGatt() {
        address = null;
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Logs every service, characteristic and descriptor. For the characteristic whose UUID
     * onCharacteristicChanged also matches, it turns on local notifications, writes the enable
     * value to the configuration descriptor and keeps the characteristic as the write target. It
     * uses the gatt field, so that connection must still be open.
     */
    private void setupServices(List<BluetoothGattService> services) {
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            int type = service.getType();
            int size = service.getIncludedServices().size();
            Logger.log("LogUtils", "uuid:" + service.getUuid().toString());
            Logger.log("LogUtils", "type:" + type);
            Logger.log("LogUtils", "size:" + size);
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic bgc : characteristics) {
                UUID uuid = bgc.getUuid();
                int permission = bgc.getPermissions();
                int prop = bgc.getProperties();
                byte[] valueBytes = bgc.getValue();
                String valueStr = "";
                if (valueBytes != null && valueBytes.length > 0) {
                    valueStr = new String(valueBytes);
                }
                Logger.log("LogUtils", "---->char uuid:" + uuid);
                Logger.log("LogUtils", "---->char permission:" + permission);
                Logger.log("LogUtils", "---->char prop:" + prop);
                Logger.log("LogUtils", "---->char value:" + valueStr);
                if ("7772e5db-3868-4112-a1a9-f2669d106bf3".equals(uuid.toString())) {
                    gatt.setCharacteristicNotification(bgc, true);
                    List<BluetoothGattDescriptor> descriptors = bgc.getDescriptors();
                    for (BluetoothGattDescriptor bgd : descriptors) {
                        UUID descUUID = bgd.getUuid();
                        int descPermission = bgd.getPermissions();
                        byte[] descValueBytes = bgd.getValue();
                        // Only the client configuration descriptor is written with the
                        // enable-notification value: the stack takes one descriptor write at a time.
                        if (CLIENT_CONFIG.equals(descUUID)) {
                            bgd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(bgd);
                        }
                        String descValueStr = "";
                        if (descValueBytes != null && descValueBytes.length > 0) {
                            descValueStr = new String(descValueBytes);
                        }
                        Logger.log("LogUtils", "-------->desc uuid:" + descUUID);
                        Logger.log("LogUtils", "-------->desc permission:" + descPermission);
                        Logger.log("LogUtils", "-------->desc value:" + descValueStr);
                    }
                    // An equal characteristic already stored is left as is; any other one replaces
                    // the stored entry.
                    if (!writeCharacteristics.contains(bgc)) {
                        writeCharacteristics.clear();
                        writeCharacteristics.add(bgc);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a queued packet may be sent. Three shapes pass: the third byte is 0xF0 (a
     * first sysex chunk from MidiChunker); the last byte is 0xF7 (a sysex end); or the first byte
     * is 0x80 and the second is not, as in a continuation chunk 80 12 34.
     */
    private boolean isMessageComplete(byte[] input) {
        if (input.length >= 3 && (int) (input[2] & 0xff) == SYSEX) {
            return true;
        } else if ((int) (input[input.length - 1] & 0xff) == 0xF7) {
            return true;
        } else if (input.length >= 2
                && (int) (input[0] & 0xff) == STATUS && (int) (input[1] & 0xff) != STATUS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * End is exclusive, so offset 2 and end 6 give 4 bytes; a null buffer or an invalid or empty
     * range gives an empty array.
     */
    private byte[] copyBytes(ArrayList<Byte> msgBuffer, int offset, int end) {
        if (msgBuffer == null || offset < 0 || end > msgBuffer.size() || end <= offset) {
            return new byte[0];
        }
        byte[] msg = new byte[end - offset];
        for (int i = offset; i < end; i++) {
            msg[i - offset] = msgBuffer.get(i);
        }
        return msg;
    }

    /**
     * For ts 0x0102, the shifts put 0x01 in byte 6 and 0x02 in byte 7, and bytes 8 to 10 stay
     * zero.
     */
    private byte[] timestampBytes(long ts) {
        // 前8字节为时间戳，后3字节留给MIDI消息
        byte[] packet = new byte[11];
        for (int i = 0; i < 8; i++) {
            packet[i] = (byte) ((ts >> (64 - (i + 1) * 8)) & 0xFF);
        }
        return packet;
    }

    /**
     * Adds one notification to msgBuffer and decodes from index 2. A sysex stays buffered until
     * 0xF7 arrives and is then broadcast, and a run from 0xFF to 0xF8 is only logged. Anything
     * else is decoded as channel messages sent through emitMidi, after which the buffer is
     * cleared.
     */
    private void parseIncoming(byte[] data, long timestamp) {
        if (data == null || data.length < 1) {
            return;
        }
        boolean clearBuffer = true;
        // With a partial message already buffered, the new packet's header byte is skipped, and so
        // is its second byte when that one is also high, so only payload joins. Example: buffer 80
        // 81 F0 01 02 plus 80 03 04 82 F7 appends 03 04 82 F7, since 0x03 is a data byte.
        if (msgBuffer.size() > 0 && (data[0] & 0xff) >= STATUS) {
            if (data.length > 1 && (data[1] & 0xff) >= STATUS) {
                appendBytes(msgBuffer, data, 2, data.length - 2);
            } else {
                appendBytes(msgBuffer, data, 1, data.length - 1);
            }
        } else {
            appendBytes(msgBuffer, data, 0, data.length);
        }

        // With under 3 bytes there is no message byte yet, and clearBuffer is still true, so these
        // bytes are dropped.
        if (msgBuffer.size() >= 3) {
            if ((msgBuffer.get(2) & 0xff) == SYSEX) {
                // 优先处理sysex，但缓存中可能要等多条连接在一起的蓝牙消息
                for (int pos = 3; pos < msgBuffer.size(); pos++) {
                    if ((msgBuffer.get(pos) & 0xff) == 0xF7) {
                        // Continuing the example, buffer 80 81 F0 01 02 03 04 82 F7 has 0xF7 at
                        // index 8. copyBytes(2, 9) gives F0 01 02 03 04 82 F7, and
                        // replaceTailWithF7 removes the high 0x82, so F0 01 02 03 04 F7 is
                        // broadcast.
                        byte[] msg = replaceTailWithF7(copyBytes(msgBuffer, 2, pos + 1));
                        msgBuffer.clear();
                        BleDataBroadcaster.getInstance().broadcastSysex(timestamp, msg);
                        break;
                    }
                }
                // Set whether or not 0xF7 was found: a finished message already cleared the
                // buffer, and an unfinished one must survive until the next notification.
                clearBuffer = false;
            } else if ((msgBuffer.get(2) & 0xff) == 0xFF) {
                for (int pos = 3; pos < msgBuffer.size(); pos++) {
                    if ((msgBuffer.get(pos) & 0xff) == 0xF8) {
                        byte[] msg = replaceTailWithF8(copyBytes(msgBuffer, 2, pos + 1));
                        msgBuffer.clear();
                        Logger.logBytes("收到0xff-0xf8", msg);
                        break;
                    }
                }
                clearBuffer = false;
            } else {
                // 通道消息，支持running status
                int compareStatus = msgBuffer.get(2) & 0xff;
                int pos = 2;
                while (pos < msgBuffer.size()) {
                    byte status = msgBuffer.get(pos);
                    // A high byte followed by another high byte is taken as a timestamp and a
                    // status. A high byte followed by data is passed over, and that data is read
                    // under compareStatus.
                    if ((status & 0xff) >= STATUS) {
                        int next = pos + 1;
                        if (next < msgBuffer.size()) {
                            int sb = msgBuffer.get(next) & 0xff;
                            if (sb >= STATUS) {
                                // 解决偶尔出现的C1 C1 C2 49这样的数据
                                if (pos == 2) {
                                    // At index 2 both bytes of the pair are skipped and the
                                    // running status is taken from the byte after them. For 80 81
                                    // C1 C1 C2 49, compareStatus becomes 0xC2 at index 4, and the
                                    // next pass emits C2 49.
                                    pos += 2;
                                    if (pos < msgBuffer.size()) {
                                        compareStatus = msgBuffer.get(pos) & 0xff;
                                    }
                                    continue;
                                }
                                // 变量的是后面的，判断完整性
                                int nvIndex = pos + 2;
                                // A status with no data byte after it, at the buffer end or before
                                // another high byte, is skipped with its timestamp and does not
                                // become the running status.
                                if (nvIndex >= msgBuffer.size() || (msgBuffer.get(nvIndex) & 0xff) >= STATUS) {
                                    pos = nvIndex;
                                    continue;
                                }
                                // 解决偶尔出现的C1 C1 49 C2这样的数据
                                next = nvIndex;
                                // Example: after 90 3C 64 at indexes 2 to 4, the buffer continues
                                // 82 80 3C 00. At pos 5, sb is 0x80, so Note Off 80 3C 00 is
                                // emitted and pos moves to 9.
                                switch (sb & 0xf0) {
                                    case NOTE_OFF:
                                    case NOTE_ON:
                                    case POLYPHONIC_KEY_PRESSURE:
                                    case CONTROL_CHANGE:
                                    case PITCH_WHEEL:
                                        if (pos + 3 < msgBuffer.size()) {
                                            byte v1 = msgBuffer.get(nvIndex);
                                            byte v2 = msgBuffer.get(pos + 3);
                                            next = pos + 4;
                                            byte[] midi = {(byte) sb, v1, v2};
                                            emitMidi(midi, timestamp);
                                        } else {
                                            // Only one data byte is left, so it is skipped without
                                            // emitting, which ends this pass.
                                            next = pos + 3;
                                        }
                                        break;
                                    case PROGRAM_CHANGE:
                                    case CHANNEL_PRESSURE:
                                        if (nvIndex < msgBuffer.size()) {
                                            byte v1 = msgBuffer.get(nvIndex);
                                            next = pos + 3;
                                            byte[] midi = {(byte) sb, v1};
                                            emitMidi(midi, timestamp);
                                        }
                                        break;
                                    // A status in the 0xF0 range stops decoding, and the rest of
                                    // the buffer is cleared unread.
                                    default:
                                        next = msgBuffer.size();
                                        break;
                                }

                                // The new status becomes the running status even when its message
                                // was incomplete.
                                compareStatus = sb;
                            } else {
                                // For a plain packet 80 81 90 3C 64, pos 2 holds 0x90 and
                                // compareStatus is 0x90, so 90 3C 64 is emitted and pos moves to
                                // 5.
                                switch (compareStatus & 0xf0) {
                                    case NOTE_OFF:
                                    case NOTE_ON:
                                    case POLYPHONIC_KEY_PRESSURE:
                                    case CONTROL_CHANGE:
                                    case PITCH_WHEEL:
                                        if (pos + 2 < msgBuffer.size()) {
                                            byte v1 = msgBuffer.get(next);
                                            byte v2 = msgBuffer.get(pos + 2);
                                            next = pos + 3;
                                            byte[] midi = {(byte) compareStatus, v1, v2};
                                            emitMidi(midi, timestamp);
                                        } else {
                                            next = pos + 2;
                                        }
                                        break;
                                    case PROGRAM_CHANGE:
                                    case CHANNEL_PRESSURE:
                                        if (next < msgBuffer.size()) {
                                            byte v1 = msgBuffer.get(next);
                                            next = pos + 2;
                                            byte[] midi = {(byte) compareStatus, v1};
                                            emitMidi(midi, timestamp);
                                        }
                                        break;
                                    default:
                                        next = msgBuffer.size();
                                        break;
                                }
                            }
                        }
                        // When the high byte was the last one, next is still pos + 1 and the loop
                        // ends.
                        pos = next;
                    } else {
                        // Data bytes with no high byte before them reuse compareStatus, two at a
                        // time for three-byte messages and one at a time for program change and
                        // channel pressure. Example: 80 81 C0 05 06 emits C0 05 and then C0 06.
                        switch (compareStatus & 0xf0) {
                            case NOTE_OFF:
                            case NOTE_ON:
                            case POLYPHONIC_KEY_PRESSURE:
                            case CONTROL_CHANGE:
                            case PITCH_WHEEL:
                                if (pos + 1 < msgBuffer.size()) {
                                    byte v1 = msgBuffer.get(pos);
                                    byte v2 = msgBuffer.get(pos + 1);
                                    pos += 2;
                                    byte[] midi = {(byte) compareStatus, v1, v2};
                                    emitMidi(midi, timestamp);
                                } else {
                                    pos = pos + 1;
                                }
                                break;
                            case PROGRAM_CHANGE:
                            case CHANNEL_PRESSURE:
                                byte v1 = msgBuffer.get(pos);
                                pos++;
                                byte[] midi = {(byte) compareStatus, v1};
                                emitMidi(midi, timestamp);
                                break;
                            default:
                                pos = msgBuffer.size();
                                break;
                        }
                    }
                }
            }
        }

        // Channel bytes that did not form a full message are lost here rather than joined with the
        // next notification.
        if (clearBuffer) {
            msgBuffer.clear();
        }
    }

    /**
     * Writes to every stored characteristic, and at most one is kept. With none stored nothing is
     * written and writeReady stays set, yet sendNextPacket still removes the packet. A write the
     * stack refuses (another GATT operation is running) leaves writeReady set and returns false, so
     * sendNextPacket keeps the packet for the next tick.
     */
    public boolean writePacket(final byte[] pktBytes) {
        BluetoothGattCharacteristic writeCharacteristic;
        boolean written = true;
        for (int i = 0; i < writeCharacteristics.size(); i++) {
            writeCharacteristic = writeCharacteristics.get(i);
            writeCharacteristic.setValue(pktBytes);
            written = gatt.writeCharacteristic(writeCharacteristic);
            if (written) {
                writeReady = false;
            }
        }
        return written;
    }

    /**
     * Adds all packets of one message under lock, so the timer thread never sees only part of
     * them; a null or empty list is ignored.
     */
    public void enqueue(ArrayList<byte[]> packets) {
        if (packets != null && packets.size() > 0) {
            lock.lock();
            packetList.addAll(packets);
            lock.unlock();
        }
    }

    /**
     * Copies the message to offset 8 of the 11-byte packet from timestampBytes, so a 2-byte
     * message leaves the last byte zero. The parser passes only 2 or 3 bytes, which fit.
     */
    public void emitMidi(byte[] arg, long ts) {
        byte[] packet = timestampBytes(ts);
        System.arraycopy(arg, 0, packet, 8, arg.length);
        BleDataBroadcaster.getInstance().broadcastMidi(packet);
    }

    /**
     * With the same address and a live GATT client, the existing connection is retried. Otherwise
     * a new client is opened by reflection on the four-argument connectGatt to ask for LE
     * transport. Returns true once an attempt has started; only the callback sets CONNECTED.
     */
    public boolean connect(BluetoothDevice device) {
        if (device == null) {
            return false;
        }

        this.device = device;
        String address = device.getAddress();

        if (!TextUtils.isEmpty(this.address) && gatt != null
                && this.address.equals(address)) {
            if (gatt.connect()) {
                state = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }
        // A connection to another device is dropped and closed before this one is opened.
        if (gatt != null) {
            gatt.disconnect();
            closeGatt();
        }
        BluetoothGattCallback gattCallback = new GattCallback();
        try {
            Method connectGatt = device.getClass().getMethod("connectGatt", new Class[]{
                    Context.class, boolean.class, BluetoothGattCallback.class, int.class});
            gatt = (BluetoothGatt) connectGatt.invoke(device, getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            // 反射调用失败时使用不带transport参数的connectGatt
            e.printStackTrace();
            gatt = device.connectGatt(getContext(), false, gattCallback);
        }
        // Stored only after the client exists; the same-address check above depends on it.
        this.address = device.getAddress();

        state = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Empties the write target at once, so writePacket writes nothing from then on; state, the
     * timer task and the client are handled when the DISCONNECTED callback arrives.
     */
    public void disconnect() {
        if (gatt != null) {
            writeCharacteristics.clear();
            gatt.disconnect();
        }
    }

    private Context getContext() {
        return AppContext.context;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getState() {
        return state;
    }

    /**
     * Tells the app again which device is connected, as a nearby name, so the Bluetooth page lists it.
     */
    public void refreshConnectedState() {
        if (device != null) {
            Intent intent = new Intent("action_ble_nearby_recv_names");
            intent.putExtra("action_ble_nearby_recv_names_param", device.getName());
            AppContext.context.sendBroadcast(intent);
        }
    }

    /**
     * An inner class, so the callbacks change the manager's fields directly;
     * onConnectionStateChange uses the gatt field, not the client passed in.
     */
    class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt agatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.STATE_CONNECTED;

                // Writing is enabled and the 50 ms task starts at once, before discovery ends;
                // until setupServices stores a characteristic, writePacket writes nothing.
                gatt.discoverServices();
                writeReady = true;
                // 每50毫秒从队列中发送一个数据包
                pollTimer.schedule(pollTask = new TimerTask() {
                    public void run() {
                        sendNextPacket();
                    }
                }, 0, 50);

                BleDataBroadcaster.getInstance().setDataHandler(BleMidiSender.getInstance());

                writeReady = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                int currentState = state;
                if (pollTask != null) {
                    pollTask.cancel();
                }
                pollTimer.purge();
                writeReady = false;
                state = BluetoothProfile.STATE_DISCONNECTED;
                device = null;
                // Cleared under lock because a tick that is already running may be reading the
                // queue.
                lock.lock();
                packetList.clear();
                lock.unlock();
                // disconnect empties the write target, and closeGatt releases the client and the
                // address, so the next connect starts fresh.
                disconnect();

                // 清除gatt实例
                closeGatt();

                BleDataBroadcaster.getInstance().setDataHandler(null);

                Intent intent = new Intent("action_ble_midi_disconnected");
                intent.putExtra("action_ble_nearby_recv_names_param", "");
                AppContext.context.sendBroadcast(intent);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery sets up notifications and the write target.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                setupServices(services);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt agatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        }

        @Override
       public void onCharacteristicWrite(final BluetoothGatt gatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          int status) {
            // writeReady is set again whatever the status, letting the next tick send; the bytes
            // are then logged as hex, so 80 90 becomes 0x80 0x90.
            lock.lock();
            writeReady = true;
            lock.unlock();
            StringBuilder builder = new StringBuilder();
            byte[] values = characteristic.getValue();
            for (byte byt : values) {
                builder.append(String.format("0x%02X", byt));
                builder.append(" ");
            }
            Logger.log("发送蓝牙数据" + System.currentTimeMillis(), builder + "");
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            // Only notifications from the MIDI characteristic are parsed, stamped with the local
            // receive time in milliseconds.
            if ("7772e5db-3868-4112-a1a9-f2669d106bf3".equals(characteristic.getUuid().toString())) {
                byte[] arg = characteristic.getValue();
                long ts = System.currentTimeMillis();
                parseIncoming(arg, ts);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }
    }
}
