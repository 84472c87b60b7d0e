/*
 * Checks the metronome's timing rules by where click clips land in the captured 16-bit stream at
 * 44100 samples per second: bar accents, rests and subdivisions, a tempo change during play, the
 * beat indexes sent to Dart, the playback threads ending on destroy, and the WavReader that
 * decodes the raw clips. Expected positions follow from the tempo; at 120 bpm a quarter is 22050
 * samples and an eighth 11025. Clips are matched with hasClipAt and gaps with isSilent from
 * RunningApp.kt.
 */
package com.torbenor.galaxy.metronomeplugin

import com.torbenor.galaxy.R
import media.player.WavReader
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.SequenceInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MetronomeRulesTest {

    /** What the app writes, after these calls, from playTempo until it has written more than [size] samples. */
    private fun RunningApp.played(size: Int, vararg calls: Pair<String, Map<String, Int>>): ShortArray =
        AudioCapture().use { audio ->
            for ((method, arguments) in calls) call(method, arguments)
            // The setting calls run first, so they hold from the very first sample, and playTempo
            // must answer true to start.
            assertEquals(true, call("playTempo").result)
            // Waiting on a sample count rather than a time keeps the result independent of how
            // fast the playback thread runs.
            waitUntil { audio.samples().size > size }
            call("playTempo")
            audio.samples()
        }

    @Test
    fun patternPlacesTheBarAccentRestsAndSubdivisionClicks() {
        val app = RunningApp()
        val accent = app.clip(R.raw.click_voice0_accent)
        val beat = app.clip(R.raw.click_voice0_beat)
        val samples = app.played(
            24_000, "changeCurrentBeatValue" to mapOf("currentBeatValue" to 2),
            "changeCurrentNoteValue" to mapOf("mNotePos" to 2), "changeNoteSubDivisionValue" to mapOf("mNoteSubDivision" to 4)
        )
        // eighths at 120 bpm (250 ms = 11025 samples), triplets with the first note a rest, bars of 2
        assertTrue(samples.hasClipAt(0, accent))
        // An eighth of 11025 samples split into three gives ticks every 3675: the accent at 0,
        // then plain beats at 3675 and 7350.
        assertTrue(samples.hasClipAt(3675, beat))
        assertTrue(samples.hasClipAt(7350, beat))
        // Samples 9000 to 14599 cover 11025, the first note of the second triplet, which is a
        // rest, so nothing sounds there.
        assertTrue(samples.isSilent(9000, 5600))
        assertTrue(samples.hasClipAt(14700, beat))
        assertTrue(samples.hasClipAt(18375, beat))
        // Two eighths make a bar of 22050 samples, so the accent comes back there.
        assertTrue(samples.hasClipAt(22050, accent))
        // a new note value starts from its first pattern: 32nds (62.5 ms = 2756.25 samples), bars of 4
        val thirtySeconds = RunningApp().played(
            12_000, "changeNoteSubDivisionValue" to mapOf("mNoteSubDivision" to 3), "changeCurrentNoteValue" to mapOf("mNotePos" to 4)
        )
        assertTrue(thirtySeconds.hasClipAt(0, accent))
        // Ticks of 2756.25 samples fall at 2756.25 and 5512.5, matched here as 2756 and 5512
        // within hasClipAt's tolerance.
        assertTrue(thirtySeconds.hasClipAt(2756, beat))
        assertTrue(thirtySeconds.hasClipAt(5512, beat))
        // the fourth tick (8268) runs into the next block; the fifth starts the next bar
        assertTrue(thirtySeconds.hasClipAt(11025, accent))
    }

    @Test
    fun tempoChangedWhilePlayingHoldsFromTheNextBeat() {
        val app = RunningApp()
        AudioCapture().use { audio ->
            app.call("playTempo")
            waitUntil { audio.samples().isNotEmpty() } // the first beat is placed at 120 bpm
            // The tempo changes only after the first samples exist, so the beat already placed at
            // 22050 keeps its 120 bpm position.
            app.call("changeCurTempoValue", mapOf("tempoValue" to 240))
            waitUntil { audio.samples().size > 46_000 }
            app.call("playTempo")
            val samples = audio.samples()
            val beat = app.clip(R.raw.click_voice0_beat)
            // the beat at 500 ms already had its place at 120 bpm; from there beats of 250 ms
            assertTrue(samples.hasClipAt(22050, beat))
            // Samples 23500 to 32999 are the gap after the beat at 22050; at 240 bpm the next
            // click is 11025 samples later, at 33075.
            assertTrue(samples.isSilent(23500, 9500))
            assertTrue(samples.hasClipAt(33075, beat))
            assertTrue(samples.hasClipAt(44100, beat))
        }
    }

    @Test
    fun beatPositionsCountTheBarAtTheTempo() {
        val app = RunningApp()
        app.call("changeCurTempoValue", mapOf("tempoValue" to 240))
        val start = System.currentTimeMillis()
        app.call("playTempo")
        waitUntil { app.sent("changeCurrSubIndex").size >= 5 }
        val elapsed = System.currentTimeMillis() - start
        app.call("playTempo")
        // The indexes count 0 to 3 and wrap back to 0, so by default a bar holds four beats.
        assertEquals(listOf(0, 1, 2, 3, 0), app.sent("changeCurrSubIndex").take(5))
        // the fifth beat comes four beats of 250 ms after the first (at the default 120 bpm it would take 2 s)
        assertTrue("$elapsed ms", elapsed in 1000..1900)
    }

    @Test
    fun destroyWhilePlayingEndsThePlaybackThreads() {
        val app = RunningApp()
        val before = Thread.getAllStackTraces().keys
        app.call("playTempo")
        // Threads that existed before playTempo are subtracted, and the rest are kept only if
        // their class is nested in MainActivity, which leaves just the playback threads.
        val players = (Thread.getAllStackTraces().keys - before).filter { it.javaClass.enclosingClass == MainActivity::class.java }
        app.controller.pause().stop().destroy()
        // Each join waits at most 1 s, so a thread that never ends fails the test instead of
        // hanging it.
        players.forEach { it.join(1000) }
        // playTempo starts exactly two such threads.
        assertEquals(2, players.size)
        assertTrue(players.none { it.isAlive })
    }

    @Test
    fun wavReaderTakesTheDataLengthFromTheHeader() {
        // A 44-byte canonical header for mono 16-bit PCM at 44100 Hz (byte rate 88200, block align
        // 2) whose data chunk declares 4 bytes.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(42).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(4).array()
        // Six data bytes follow, so only the first four, the length the header gives, may be
        // returned.
        val wav = header + byteArrayOf(0x34, 0x12, 0xff.toByte(), 0xff.toByte(), 9, 9)
        val pcm = WavReader(ByteArrayInputStream(wav)).pcmData
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0xff.toByte(), 0xff.toByte()), pcm)
        // little-endian signed samples; an odd last byte is dropped
        assertArrayEquals(shortArrayOf(0x1234, -1), WavReader.bytesToShorts(pcm + 7))
        // a stream that has only part of the file available at first is read to its end
        val parts = SequenceInputStream(ByteArrayInputStream(header), ByteArrayInputStream(wav.copyOfRange(44, wav.size)))
        assertArrayEquals(pcm, WavReader(parts).pcmData)
        // a header cut short gives no samples
        assertEquals(0, WavReader(ByteArrayInputStream(header.copyOf(30))).pcmData.size)
    }

    @Test
    fun everyClickSoundReadsAsSoundingPcm() {
        val app = RunningApp()
        // A clip of zeros would make hasClipAt match any silent stretch, so every click sound must
        // have a real length and amplitude.
        for (id in 2131755008..2131755017) {
            val clip = app.clip(id)
            assertTrue(clip.size > 400)
            assertTrue(clip.maxOf { Math.abs(it.toInt()) } > 1000)
        }
    }
}
