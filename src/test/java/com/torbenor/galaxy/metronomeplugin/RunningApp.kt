/*
 * Helpers shared by the metronome tests. RunningApp starts MainActivity through Robolectric and
 * talks to it over the metronome method channel. AudioCapture records everything the app writes to
 * any AudioTrack, and the ShortArray extensions find clips and silence in that recording.
 * waitUntil lets the tests wait for the app's playback and download threads, which report through
 * the main looper.
 */
package com.torbenor.galaxy.metronomeplugin

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import media.player.WavReader
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

/** MainActivity started as the launcher starts it, with the stand-in engine playing the Dart side. */
internal class RunningApp {
    /**
     * setup() runs create, start and resume, so the activity is in the foreground before any
     * channel call.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    private val dart = activity.flutterEngine.dartExecutor

    /**
     * Returns the reply object from invokeFromDart; tests read its result and isAnswered.
     */
    fun call(method: String, arguments: Map<String, Any?>? = null) =
        dart.invokeFromDart("com.torbenor.galaxy.metronomeplugin/metronome", method, arguments)

    /** The arguments of the calls the app made to Dart under this name, in order. */
    fun sent(method: String): List<Any?> =
        dart.callsTo("com.torbenor.galaxy.metronomeplugin/metronome").filter { it.method == method }.map { it.arguments }

    /** The click sound of a raw resource as 16-bit samples. */
    fun clip(rawId: Int): ShortArray =
        WavReader.bytesToShorts(WavReader(activity.resources.openRawResource(rawId)).pcmData)
}

/** Runs the main looper until the condition holds (threads of the app post to it). */
internal fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    // The deadline uses wall-clock time because the app's threads run in real time, not in looper
    // time.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // Sleeping between checks gives the app's threads time to run instead of spinning.
        Thread.sleep(5)
    }
}

/** What the app writes into its AudioTrack, as 16-bit samples. */
internal class AudioCapture : ShadowAudioTrack.OnAudioDataWrittenListener, AutoCloseable {
    private val written = ByteArrayOutputStream()

    init {
        ShadowAudioTrack.addAudioDataListener(this)
    }

    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        // Writes come from the playback thread while the test reads, so both sides lock the same
        // buffer.
        synchronized(written) { written.write(data) }
    }

    /**
     * Returns a copy taken under the lock, so later writes do not change the array.
     */
    fun samples(): ShortArray = WavReader.bytesToShorts(synchronized(written) { written.toByteArray() })

    override fun close() = ShadowAudioTrack.removeAudioDataListener(this)
}

/**
 * Whether the clip starts at position (within a few samples; the mix rounds by one). Only its first
 * 600 samples count: a clip running into the next 100 ms block is played quieter there.
 */
internal fun ShortArray.hasClipAt(position: Int, clip: ShortArray): Boolean = (-3..3).any { shift ->
    val start = position + shift
    // Shifts of up to 3 samples either way absorb rounding of positions, and each sample may
    // differ by 1; a window that would run past either end of the recording answers false instead
    // of reading outside the array.
    start >= 0 && start + 600 <= size && (0 until 600).all { Math.abs(this[start + it] - clip[it]) <= 1 }
}

/** Whether the samples from position on stay silent for length samples. */
internal fun ShortArray.isSilent(position: Int, length: Int) = (position until position + length).all { this[it].toInt() == 0 }
