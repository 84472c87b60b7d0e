/*
 * Runs the app's Flutter activity for one test, plays Dart's side of channel "pluginusble", and
 * plays the Bluetooth LE and USB MIDI peripherals it talks to. The constructor clears the app's
 * singletons and static pending results before building the activity, so no state leaks between
 * tests. Tests drive the app with call and read what it sent to Dart with sent or await; BLE
 * traffic passes through MidiCharacteristic and PlayedGatt, USB traffic through
 * PlayedUsbConnection's two static queues. await and usbOut poll because USB reads and BLE timers
 * run on other threads.
 */
package midi.bridge

import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartReply
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app on the stand-in Flutter engine, with Dart's side of channel "pluginusble" and the devices played. */
class MidiHost {
    val app = RuntimeEnvironment.getApplication()
    val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val activity: FlutterActivity
    /**
     * One characteristic per host, shared by connectBle and notifyBle; tests read its writes and
     * descriptors.
     */
    val characteristic = MidiCharacteristic()

    init {
        for (name in listOf("app.ble.BleScanner", "app.ble.BleMidiManager", "app.ble.BleDataBroadcaster",
                "app.ble.BleMidiSender", "app.usb.UsbMidiManager", "app.usb.UsbMidiInput", "app.usb.UsbMidiOutput",
                "heartbeat.HeartManager")) {
            // Sets each class's static instance field to null through reflection, with access
            // forced in case it is private, so the next getInstance builds a fresh object for this
            // test's activity.
            Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // These statics and the USB queues outlive a test, so a late reply or leftover packet from
        // an earlier test would otherwise land in this one.
        MidiBridgeImpl.usbSysexResult = null
        MidiBridgeImpl.bleSysexResult = null
        MidiPlugin.pendingResult = null
        PlayedUsbConnection.toHost.clear()
        PlayedUsbConnection.fromHost.clear()
        activity = Robolectric.buildActivity(FlutterActivity::class.java).setup().get()
        heartbeat.HeartManager.getInstance().attach(activity) // as MainActivity.configureFlutterEngine does
    }

    /**
     * Plays a Dart call, then idles the main looper so work the app posted while handling it has
     * run before the reply is checked.
     */
    fun call(method: String, arguments: Any? = null): DartReply =
        activity.flutterEngine.dartExecutor.invokeFromDart("pluginusble", method, arguments).also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Arguments of each call the app made to Dart with this method, in order. */
    fun sent(method: String): List<Any?> =
        activity.flutterEngine.dartExecutor.callsTo("pluginusble").filter { it.method == method }.map { it.arguments }

    /** Waits (for the USB reader or BLE timer threads) until the app has made count such calls. */
    fun await(method: String, count: Int = 1): List<Any?> {
        // Up to 300 rounds of idle plus a 10 ms sleep, about 3 s in all; it returns as soon as at
        // least count calls exist, so it may return more than count.
        repeat(300) {
            idle()
            if (sent(method).size >= count) return sent(method)
            Thread.sleep(10)
        }
        fail("no $method to Dart; sent ${activity.flutterEngine.dartExecutor.callsTo("pluginusble").map { it.method }}")
        // fail is a Java void method, so this throw ends the function without a return value.
        throw AssertionError()
    }

    fun allowBluetooth() {
        // All three permissions, the LE feature and an enabled adapter are what openBluetoothPage
        // checks before it scans; bluetoothToasts shows the toast for each missing one.
        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
    }

    /** The peripheral answers the running scan. */
    fun found(name: String?, address: String): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        // Reports the device to the app's running LE scan with RSSI -40 and an empty scan record.
        shadowOf(adapter).singleLeScanCallback.onLeScan(device, -40, ByteArray(0))
        idle()
        return device
    }

    /** Scans, connects to a BLE MIDI peripheral and lets it come up with its MIDI service. */
    fun connectBle(): BluetoothGatt {
        allowBluetooth()
        call("openBluetoothPage")
        val device = found("Piano", "00:11:22:33:44:55")
        // Index 0 selects the first named device the scan listed, here Piano.
        call("connectBluetooth", 0)
        val gatt = shadowOf(device).bluetoothGatts.last()
        // The MIDI service is made discoverable before notifyConnection, so the service the app
        // looks for after the link comes up already holds this characteristic.
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"), 0)
                .apply { addCharacteristic(characteristic) })
        shadowOf(gatt).notifyConnection(device.address)
        return gatt
    }

    /** The peripheral sends a notification. */
    fun notifyBle(gatt: BluetoothGatt, vararg bytes: Int) {
        // play sets the value without adding to writes, so notifications never look like app
        // writes.
        characteristic.play(bytes(*bytes))
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic)
        idle()
    }

    /** A USB device; a MIDI one has a MIDI streaming interface (bulk IN and OUT). */
    fun usbDevice(path: String, midi: Boolean): UsbDevice {
        // Audio class with subclass 3 is the MIDI streaming interface of USB audio; endpoint 0x81
        // is IN (top bit set) and 0x01 is OUT, both bulk with 64-byte packets.
        val streaming = UsbInterface(0, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        }
        val config = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(if (midi) arrayOf(streaming) else arrayOf()) }
        return UsbDevice.Builder(path, 1, 2, 0, 0, 0, "m", "Keys", "1",
            arrayOf(config), "s", false, false, true, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "s" })
    }

    /** Plugs in a USB MIDI device and lets the app see it. */
    fun attachUsb(): UsbDevice {
        val device = usbDevice("/dev/bus/usb/001/002", true)
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // The device is registered with the manager, with permission granted, before the attach
        // broadcast so the app can find it.
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        app.sendBroadcast(android.content.Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        idle()
        // the system's answer to the permission request
        app.sendBroadcast(android.content.Intent("com.example.USB_PERMISSION").setPackage(app.packageName))
        idle()
        return device
    }

    fun detachUsb(device: UsbDevice) {
        // Removed from the manager before the broadcast, which carries the device so the app can
        // tell whether it is the one linked.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
        app.sendBroadcast(android.content.Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        idle()
    }

    /** The next transfer the app sent to the USB device. */
    fun usbOut(): ByteArray {
        // Up to 200 polls of 10 ms each; each call takes the oldest recorded transfer, so
        // consecutive calls return transfers in sending order.
        repeat(200) {
            idle()
            PlayedUsbConnection.fromHost.poll(10, TimeUnit.MILLISECONDS)?.let { return it }
        }
        fail("no USB transfer")
        throw AssertionError()
    }
}

/**
 * Each Int is truncated to its low byte, so bytes(0x90, 0x3C) gives [-112, 60].
 */
fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/** The BLE MIDI characteristic; records every value the app writes to it. */
class MidiCharacteristic : BluetoothGattCharacteristic(UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3"),
    PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY, PERMISSION_WRITE) {
    val writes = CopyOnWriteArrayList<ByteArray>()
    val userDescription = BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0)
    val clientConfig = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)

    init {
        addDescriptor(userDescription)
        addDescriptor(clientConfig)
    }

    override fun setValue(value: ByteArray?): Boolean {
        // Stores a copy so later changes to the app's array don't alter what was recorded.
        writes.add(value!!.copyOf())
        return super.setValue(value)
    }

    fun play(value: ByteArray) = super.setValue(value)
}

/** A peripheral's link goes down some time after the app asks, as on a real stack (not inside the call). */
@Implements(BluetoothGatt::class)
class PlayedGatt : ShadowBluetoothGatt() {
    @Implementation
    override fun disconnect() {
        // Posting to the main looper delays the disconnect until the next idle, so the app's own
        // disconnect call returns first.
        Handler(Looper.getMainLooper()).post { super.disconnect() }
    }
}

/** A USB MIDI device: bulk IN reads what the device sends (toHost), bulk OUT is recorded (fromHost). */
@Implements(UsbDeviceConnection::class)
class PlayedUsbConnection : ShadowUsbDeviceConnection() {
    companion object {
        /**
         * Static so the test and the shadow instances Robolectric creates share the same queues;
         * MidiHost clears them on construction.
         */
        val toHost = LinkedBlockingQueue<ByteArray>()
        val fromHost = LinkedBlockingQueue<ByteArray>()
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            // IN waits up to the app's timeout for a queued packet and returns -1 if none comes;
            // the packet is copied to the front of the buffer and must fit in it.
            val packet = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
            packet.copyInto(buffer)
            return packet.size
        }
        // OUT records only the first length bytes; a zero-length transfer is recorded as an empty
        // array, which the heartbeat test expects.
        fromHost.add(buffer.copyOf(length))
        return length
    }
}
