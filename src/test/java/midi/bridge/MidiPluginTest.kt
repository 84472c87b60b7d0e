/*
 * Drives the app end to end through MidiHost: platform information, the Bluetooth page's
 * permission, scan and connect flow and its toasts, BLE and USB MIDI in both directions, and
 * heartbeat timeouts. Each test gets a new MidiHost, and the PlayedGatt and PlayedUsbConnection
 * shadows replace the framework's GATT link and USB connection. Timed behaviour is driven by
 * advancing the main looper's clock, while USB reads and BLE SysEx writes run on other threads, so
 * those steps poll or sleep before asserting.
 */
package midi.bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.ble.BleMidiManager
import dialog.PermissionDialogFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowToast
import permission.PermissionRequester
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedGatt::class, PlayedUsbConnection::class])
class MidiPluginTest {
    private val host = MidiHost()

    /**
     * getMidiMessage arguments are byte arrays with the MIDI bytes at offsets 8 to 10, so a note
     * on 90 3C 7F reads back as those three bytes; the leading bytes are not checked.
     */
    private fun midiOf(sent: Any?) = (sent as ByteArray).copyOfRange(8, 11)

    @Test
    fun platformInformationInitNativeAndUnknownMethod() {
        val info = host.call("getPlatformInformation").result as Map<*, *>
        assertEquals(host.app.packageName, info["packageName"])
        assertEquals("iPhone", info["deviceType"])
        assertEquals(true, host.call("initNative").result)
        assertTrue(host.call("noSuchMethod").isNotImplemented)
    }

    @Test
    fun openBluetoothPageAsksPermissionScansAndConnects() {
        assertEquals(true, host.call("openBluetoothPage").result)
        val notice = host.activity.fragmentManager.findFragmentByTag("permission_bluetooth") as PermissionDialogFragment
        // Without permissions the call still answers true, but shows the notice dialog and adds
        // the fragment that asks the system.
        assertTrue(notice.dialog!!.isShowing)
        val request = host.activity.fragmentManager.findFragmentByTag("permission_requester") as PermissionRequester.RequestFragment
        host.allowBluetooth() // the user grants the system dialog
        // Request code 1001 with grant result 0, Android's PERMISSION_GRANTED, for each
        // permission.
        request.onRequestPermissionsResult(1001, arrayOf("android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH"), intArrayOf(0, 0, 0))
        host.idle()
        assertFalse(notice.isAdded)
        // An unnamed device is not listed: only one getNearbyBleNames call, for Piano, follows the
        // two finds.
        host.found(null, "00:00:00:00:00:01")
        host.found("Piano", "00:11:22:33:44:55")
        assertEquals(listOf("Piano"), host.sent("getNearbyBleNames"))
        assertEquals(true, host.call("disconnectBluetooth", 0).result) // nothing is connected: nothing is opened
        assertTrue(shadowOf(host.adapter.getRemoteDevice("00:11:22:33:44:55")).bluetoothGatts.isEmpty())
        // A second open while the scan runs only toasts; it does not start another scan.
        host.call("openBluetoothPage")
        assertEquals(host.app.getString(com.torbenor.galaxy.R.string.ble_already_scanning), ShadowToast.getTextOfLatestToast())
        // 3000 ms of looper time ends the scan, so its callback is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertTrue(shadowOf(host.adapter).leScanCallbacks.isEmpty())

        host.call("refreshBluetooth")
        assertFalse(shadowOf(host.adapter).leScanCallbacks.isEmpty())
        host.found("Piano", "00:11:22:33:44:55")
        // With the scan restarted and Piano listed again, index 0 connects to it;
        // getNearbyBleNamesReconnected then answers the name of the device being connected.
        assertEquals(true, host.call("connectBluetooth", 0).result)
        assertEquals("Piano", host.call("getNearbyBleNamesReconnected").result)
        host.call("openBluetoothPage")
        assertEquals(host.app.getString(com.torbenor.galaxy.R.string.ble_connecting), ShadowToast.getTextOfLatestToast())
        val gatt = shadowOf(host.adapter.getRemoteDevice("00:11:22:33:44:55")).bluetoothGatts.last()
        // The link comes up only here, so the open above still saw a connection in progress.
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55")
        host.call("openBluetoothPage") // already connected: the page is told the connected name again
        // Three reports: the first scan, the refreshed scan, and the open while connected.
        assertEquals(listOf("Piano", "Piano", "Piano"), host.sent("getNearbyBleNames"))
        assertEquals(true, host.call("disconnectBluetooth", 0).result)
        // After disconnecting, the name is empty, the manager's state is back to 0 and the GATT
        // link is closed; PlayedGatt's posted disconnect has run because call idles.
        assertEquals("", host.call("getNearbyBleNamesReconnected").result)
        assertEquals(0, BleMidiManager.getInstance().state)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun refusedPermissionIsAskedAgainThenSettingsOpen() {
        host.call("openBluetoothPage")
        val asked = arrayOf("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH")
        fun refuse() = (host.activity.fragmentManager.findFragmentByTag("permission_requester") as PermissionRequester.RequestFragment)
            .onRequestPermissionsResult(1001, asked, intArrayOf(-1, -1, -1)).also { host.idle() }
        // A refusal while a rationale may still be shown leaves no notice fragment; grant result
        // -1 is Android's PERMISSION_DENIED.
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(asked[0], true)
        refuse()
        assertNull(host.activity.fragmentManager.findFragmentByTag("permission_bluetooth"))
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(asked[0], false)
        // Once no rationale may be shown, a refusal sends the user to the app's details settings
        // instead.
        refuse()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
    }

    @Test
    fun bluetoothToasts() {
        host.allowBluetooth()
        // Every other condition holds here, so only the missing adapter is reported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        host.call("openBluetoothPage")
        assertEquals(host.app.getString(com.torbenor.galaxy.R.string.ble_no_adapter), ShadowToast.getTextOfLatestToast())
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(host.adapter).setEnabled(false)
        host.call("openBluetoothPage")
        assertEquals(host.app.getString(com.torbenor.galaxy.R.string.ble_enabling_bluetooth), ShadowToast.getTextOfLatestToast())
        // The adapter is still off at this step, so a missing LE feature is reported ahead of the
        // disabled adapter.
        shadowOf(host.app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false)
        host.call("openBluetoothPage")
        assertEquals(host.app.getString(com.torbenor.galaxy.R.string.ble_unsupported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bleMidiMessagesBothWays() {
        val gatt = host.connectBle()
        val callback = shadowOf(gatt).gattCallback
        // notifications are enabled through the client configuration descriptor alone
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, host.characteristic.clientConfig.value)
        assertNull(host.characteristic.userDescription.value)
        host.call("sendBleMidiMessage", bytes(0x90, 0x3C, 0x7F))
        // Each outgoing message is prefixed by BLE MIDI header and timestamp bytes, both 0x80
        // here.
        assertArrayEquals(bytes(0x80, 0x80, 0x90, 0x3C, 0x7F), host.characteristic.writes.last())
        host.call("sendBleMidiMessage", bytes(0xC0, 0x05))
        assertArrayEquals(bytes(0x80, 0x80, 0xC0, 0x05), host.characteristic.writes.last())

        // A 30-byte SysEx: F0, data 0 to 27, F7.
        val sysex = bytes(0xF0, *IntArray(28) { it }, 0xF7)
        val reply = host.call("sendBleMidiSystemMessage", sysex)
        for (count in 3..4) { // the peripheral completes each write; the next packet follows
            callback.onCharacteristicWrite(gatt, host.characteristic, 0)
            // Waits up to about 1 s for the sending thread to put out packet number count.
            repeat(100) { if (host.characteristic.writes.size < count) Thread.sleep(10) }
        }
        val packets = host.characteristic.writes.drop(2)
        // Trace: 0x80, 0x80, F0 and 17 data bytes fill the first 20-byte packet; a header, the
        // other 11 data bytes, a timestamp and F7 make the second 14, after dropping the two short
        // messages written before.
        assertEquals(listOf(20, 14), packets.map { it.size })
        assertArrayEquals(bytes(0x80, 0x80, 0xF0, *IntArray(17) { it }), packets[0])
        assertArrayEquals(bytes(0x80, *IntArray(11) { it + 17 }, 0x80, 0xF7), packets[1])

        host.notifyBle(gatt, 0x80, 0x80, 0xF0, 0x7E, 0x01, 0x02, 0x80, 0xF7)
        // The first SysEx from the peripheral answers the pending request, without header and
        // timestamp bytes.
        assertArrayEquals(bytes(0xF0, 0x7E, 0x01, 0x02, 0xF7), reply.result as ByteArray)
        host.notifyBle(gatt, 0x80, 0x80, 0xF0, 0x7E, 0x03, 0x04, 0x80, 0xF7)
        // With no request pending, a later SysEx goes to Dart as getSysExMessages.
        assertArrayEquals(bytes(0xF0, 0x7E, 0x03, 0x04, 0xF7), host.sent("getSysExMessages").single() as ByteArray)
        host.notifyBle(gatt, 0x80, 0x80, 0x90, 0x3C, 0x7F)
        assertArrayEquals(bytes(0x90, 0x3C, 0x7F), midiOf(host.sent("getMidiMessage").single()))

        // a write the stack refuses while another operation runs stays queued and goes out later
        callback.onCharacteristicWrite(gatt, host.characteristic, 0) // the last packet's write completes
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
        host.call("sendBleMidiSystemMessage", bytes(0xF0, 0x01, 0xF7))
        // Gives the sending thread time to meet the busy refusal before writes succeed again.
        Thread.sleep(200)
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
        val queued = bytes(0x80, 0x80, 0xF0, 0x01, 0x80, 0xF7)
        repeat(100) { if (!shadowOf(gatt).latestWrittenBytes.contentEquals(queued)) Thread.sleep(10) }
        assertArrayEquals(queued, shadowOf(gatt).latestWrittenBytes)

        host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        host.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        host.idle()
        // A second idle runs work posted during the first.
        host.idle()
        // Adapter off and link lost are reported to Dart in arrival order.
        assertEquals(listOf("STATE_OFF", "STATE_DISCONNECTED"), host.sent("sendBleStatus"))
        assertEquals(0, BleMidiManager.getInstance().state)
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun usbMidiMessagesBothWays() {
        // Threads alive before the attach, so the reader this test starts can be picked out later.
        val before = Thread.getAllStackTraces().keys
        val device = host.attachUsb()
        assertEquals(listOf(true), host.await("findUsbState"))
        host.call("sendUsbMidiMessage", bytes(0x90, 0x3C, 0x7F))
        // USB MIDI event packet: code index 0x09 (note on) followed by the three MIDI bytes.
        assertArrayEquals(bytes(0x09, 0x90, 0x3C, 0x7F), host.usbOut())
        val reply = host.call("sendUsbMidiSystemMessage", bytes(0xF0, 0x7E, 0x00, 0x06, 0x01, 0xF7))
        // Trace: F0 7E 00 go with code 0x04 (SysEx starts or continues), 06 01 F7 with 0x07 (SysEx
        // ends with three bytes).
        assertArrayEquals(bytes(0x04, 0xF0, 0x7E, 0x00, 0x07, 0x06, 0x01, 0xF7), host.usbOut())

        // Incoming, the same framing joins to F0 7E 00 06 02 F7, which answers the SysEx request
        // above.
        PlayedUsbConnection.toHost.add(bytes(0x04, 0xF0, 0x7E, 0x00, 0x07, 0x06, 0x02, 0xF7))
        PlayedUsbConnection.toHost.add(bytes(0x09, 0x90, 0x3C, 0x7F, 0x09, 0x90, 0x3C, 0x00))
        val notes = host.await("getMidiMessage", 2)
        assertArrayEquals(bytes(0xF0, 0x7E, 0x00, 0x06, 0x02, 0xF7), reply.result as ByteArray)
        assertArrayEquals(bytes(0x90, 0x3C, 0x7F), midiOf(notes[0]))
        // A note on with velocity 0 reaches Dart as note off 0x80.
        assertArrayEquals(bytes(0x80, 0x3C, 0x00), midiOf(notes[1]))

        host.detachUsb(host.usbDevice("/dev/bus/usb/001/003", false)) // another device: the link stays
        host.call("sendUsbMidiMessage", bytes(0x90, 0x3C, 0x00))
        assertArrayEquals(bytes(0x09, 0x90, 0x3C, 0x00), host.usbOut())
        // a second permission answer opens the link anew, and the first link's reader ends
        val reader = (Thread.getAllStackTraces().keys - before).single { it.javaClass.simpleName == "ReadThread" }
        host.app.sendBroadcast(Intent("com.example.USB_PERMISSION").setPackage(host.app.packageName))
        host.idle()
        reader.join(1000)
        assertFalse(reader.isAlive)

        host.detachUsb(device)
        // One true for each opened link and one false for the detach.
        assertEquals(listOf(true, true, false), host.sent("findUsbState"))
    }

    @Test
    fun heartbeatReportsLostLinkAndObeysStopAndKeepAlive() {
        assertEquals(1, host.call("getPermission", 1).result)
        val device = host.attachUsb()
        assertEquals(true, host.call("startHeartBag").result)
        PlayedUsbConnection.toHost.add(bytes(0x04, 0xF0, 0, 0, 0x04, 0, 0, 0, 0x04, 0, 0, 0x03, 0x07, 0, 0, 0xF7)) // keep-alive
        assertEquals(0, host.usbOut().size) // answered with an empty transfer
        // Nothing is reported 2499 ms after the keep-alive; at 2500 ms the lost link is reported
        // as false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2499))
        assertEquals(listOf(true), host.sent("findUsbState"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(true, false), host.sent("findUsbState"))

        host.call("startHeartBag")
        PlayedUsbConnection.toHost.add(bytes(0x04, 0xF0, 0, 0, 0x04, 0, 0, 0, 0x04, 0, 0, 0x02, 0x04, 0, 0x01, 0, 0x05, 0xF7, 0, 0)) // stop
        // Gives the reader thread time to hand the stop message over before the clock is advanced.
        Thread.sleep(500)
        host.idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        // After stop, 5 s of looper time add no further report.
        assertEquals(listOf(true, false), host.sent("findUsbState"))
        host.detachUsb(device)
    }

    @Test
    fun bleHeartbeatLossReportsBleReconnectAndDisconnects() {
        val gatt = host.connectBle()
        host.call("startHeartBag")
        host.notifyBle(gatt, 0x80, 0x80, 0xF0, 0, 0, 0, 0, 0, 0, 0, 0x03, 0, 0, 0x80, 0xF7) // keep-alive
        // On BLE the timeout is reached by 3500 ms after the keep-alive; the app then sends
        // bleReconnect false, resets the manager's state to 0 and closes the link.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertEquals(listOf(false), host.sent("bleReconnect"))
        assertEquals(0, BleMidiManager.getInstance().state)
        assertTrue(shadowOf(gatt).isClosed)
    }
}
