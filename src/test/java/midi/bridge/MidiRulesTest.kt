/*
 * Checks the MIDI rules below the channel: MidiChunker's BLE packets, the BLE parser's running
 * status and split SysEx, USB framing by code index, and MidiBroadcastReceiver's heartbeat timer,
 * which is driven directly with a recording MidiBridge proxy.
 */
package midi.bridge

import android.content.Intent
import android.os.Looper
import app.ble.BleMidiManager
import app.ble.MidiChunker
import midi.MidiMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayedGatt::class, PlayedUsbConnection::class])
class MidiRulesTest {
    /**
     * Lazy, so the chunker and receiver tests never build the app.
     */
    private val host by lazy { MidiHost() }

    private fun midi(sent: List<Any?>) = sent.map { (it as ByteArray).copyOfRange(8, 11).toList() }

    @Test
    fun chunkerSplitsIntoTwentyBytePacketsWithContinuationHeaders() {
        // 37 bytes: 0x80, 0x80, F0 and data 0 to 16 fill 20; a header, data 17 to 34 and the
        // timestamp for F7 fill the next 20; a header and F7 make the last 2.
        val packets = MidiChunker(MidiMessage(bytes(0xF0, *IntArray(35) { it }, 0xF7))).split()
        assertEquals(listOf(20, 20, 2), packets.map { it.size })
        assertArrayEquals(bytes(0x80, *IntArray(18) { it + 17 }, 0x80), packets[1])
        assertArrayEquals(bytes(0x80, 0xF7), packets[2])
        assertArrayEquals(bytes(0x80, 0x80, 0xC0, 0x05), MidiChunker(MidiMessage(bytes(0xC0, 0x05))).split().single())
    }

    @Test
    fun bleParserKeepsRunningStatusAndJoinsSplitSysex() {
        val gatt = host.connectBle()
        // Running status: 3E 7F without a status byte is a second note on.
        host.notifyBle(gatt, 0x80, 0x80, 0x90, 0x3C, 0x7F, 0x3E, 0x7F)
        // 0x81 is a timestamp inside the packet; status 0x90 still applies to 41 00.
        host.notifyBle(gatt, 0x80, 0x80, 0x90, 0x40, 0x7F, 0x81, 0x41, 0x00)
        // Each program change is padded to three bytes with 0.
        host.notifyBle(gatt, 0x80, 0x80, 0xC0, 0x05, 0x06)
        assertEquals(listOf(listOf<Byte>(-112, 0x3C, 0x7F), listOf<Byte>(-112, 0x3E, 0x7F), listOf<Byte>(-112, 0x40, 0x7F),
            listOf<Byte>(-112, 0x41, 0), listOf<Byte>(-64, 5, 0), listOf<Byte>(-64, 6, 0)), midi(host.sent("getMidiMessage")))
        host.notifyBle(gatt, 0x80, 0x80, 0xF0, 0x01, 0x02)
        // A packet without a status at its start continues the open SysEx, so the two join.
        host.notifyBle(gatt, 0x81, 0x03, 0x04, 0x80, 0xF7)
        assertArrayEquals(bytes(0xF0, 1, 2, 3, 4, 0xF7), host.sent("getSysExMessages").single() as ByteArray)
        // a connection to another device first closes this one
        BleMidiManager.getInstance().connect(host.adapter.getRemoteDevice("00:11:22:33:44:66"))
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun usbConnectionFramesAndParsesCins() {
        val device = host.attachUsb()
        PlayedUsbConnection.toHost.add(bytes(0x04, 0xF0, 0x01, 0x02, 0x09, 0x90, 0x3C, 0x7F)) // a note drops the open SysEx
        // Code indexes 0x04, 0x04 then 0x06 (ends with two bytes) build F0 7E 7F 06 01 02 03 F7.
        PlayedUsbConnection.toHost.add(bytes(0x04, 0xF0, 0x7E, 0x7F, 0x04, 0x06, 0x01, 0x02))
        PlayedUsbConnection.toHost.add(bytes(0x06, 0x03, 0xF7, 0x00, 0x05, 0xF7, 0x00, 0x00)) // a 1-byte SysEx is not passed on
        host.await("getMidiMessage")
        assertArrayEquals(bytes(0xF0, 0x7E, 0x7F, 0x06, 0x01, 0x02, 0x03, 0xF7), host.await("getSysExMessages").single() as ByteArray)
        // Leaves time for any further SysEx to arrive before counting.
        Thread.sleep(200)
        assertEquals(1, host.await("getSysExMessages").size)

        host.call("sendUsbMidiSystemMessage", bytes(0xF0, 1, 2, 3, 4, 5, 0xF7))
        // Seven bytes go out as two three-byte 0x04 packets and a 0x05 packet with F7 padded by
        // zeros.
        assertArrayEquals(bytes(0x04, 0xF0, 1, 2, 0x04, 3, 4, 5, 0x05, 0xF7, 0, 0), host.usbOut())
        host.call("sendUsbMidiMessage", bytes(0xC0, 0x05))
        // Program change uses code index 0x0C, padded to four bytes.
        assertArrayEquals(bytes(0x0C, 0xC0, 0x05, 0x00), host.usbOut())
        host.detachUsb(device)
    }

    @Test
    fun receiverHeartbeatTimeoutAndSpecialSysex() {
        val calls = mutableListOf<String>()
        val bridge = Proxy.newProxyInstance(MidiBridge::class.java.classLoader, arrayOf(MidiBridge::class.java)) { _, m, a ->
            calls += m.name + ":" + a?.single().let { if (it is ByteArray) it.size else it }; null
        } as MidiBridge
        val receiver = MidiBroadcastReceiver(bridge)
        val looper = shadowOf(Looper.getMainLooper())
        fun sysex(vararg b: Int) = receiver.onReceive(null, Intent("action_ble_recv_sysex").putExtra("action_ble_recv_sysex_param", bytes(*b)))

        sysex(0xF0, 1, 0xF7) // before startHeartBag: no timer
        looper.idleFor(Duration.ofMillis(10000))
        receiver.onReceive(null, Intent("action_start_heart_bag"))
        sysex(0xF0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0xF7) // keep-alive: answered with an empty packet
        looper.idleFor(Duration.ofMillis(3499))
        // The first SysEx is passed on whole; the keep-alive is only answered, not passed on.
        assertEquals(listOf("handleBleSysex:3", "sendBleSysex:0"), calls)
        looper.idleFor(Duration.ofMillis(1))
        // At 3500 ms after the keep-alive the timer fires and reports setUsbState false.
        assertEquals("setUsbState:false", calls.last())

        receiver.onReceive(null, Intent("action_start_heart_bag"))
        sysex(0xF0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 0xF7) // stop
        looper.idleFor(Duration.ofMillis(10000))
        // After stop, nothing is added in 10 s.
        assertEquals(3, calls.size)
    }
}
