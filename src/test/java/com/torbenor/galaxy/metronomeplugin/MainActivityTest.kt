/*
 * Drives MainActivity over its metronome method channel through RunningApp and checks what each
 * call does on the Android side: audio written to the AudioTrack, activities started, dialogs,
 * toasts, files in the cache dir and the calls sent back to Dart. Threads started by the app post
 * to the main looper, so tests either idle the Robolectric looper or use waitUntil, which idles it
 * in a loop. The two download tests run a local HttpServer on a free port and stop it in finally,
 * so a failed assertion does not leave it listening.
 */
package com.torbenor.galaxy.metronomeplugin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.torbenor.galaxy.MyApplication
import com.torbenor.galaxy.R
import com.torbenor.security.activity.SecurityActivity
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun playTempoClicksInTheChosenVoiceAndReportsTheBeat() {
        val app = RunningApp()
        // AudioCapture registers its listener before playTempo so every byte the track writes is
        // recorded, and use removes the listener even when an assertion throws.
        AudioCapture().use { audio ->
            assertEquals(true, app.call("changeCurTempoValue", mapOf("tempoValue" to 240)).result)
            app.call("changeCurrentVoice", mapOf("voiceIndex" to 2))
            assertEquals(true, app.call("playTempo").result)
            // Sub-indexes 0 and 1 and more than 14000 samples mean the second click at 11025 and
            // the 600 samples hasClipAt reads after it (up to 11625) are all captured before the
            // run is ended.
            waitUntil { app.sent("changeCurrSubIndex").containsAll(listOf(0, 1)) && audio.samples().size > 14_000 }
            app.call("playTempo")
            val samples = audio.samples()
            // 240 bpm: the bar's accent at 0, the next beat's click 250 ms (11025 samples) later
            assertTrue(samples.hasClipAt(0, app.clip(R.raw.click_voice2_accent)))
            assertTrue(samples.hasClipAt(11025, app.clip(R.raw.click_voice2_beat)))
            // Samples 2000 through 10999 must be zero: the accent clip has ended by then and the
            // next click only starts at 11025.
            assertTrue(samples.isSilent(2000, 9000))
        }
    }

    @Test
    fun pickedFileIsSentAsAddMusicUnderAProgressMessage() {
        val app = RunningApp()
        app.call("openFileSelector")
        // The test answers this same picker intent, so the activity's result handler runs as it
        // would after a real pick.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // the picker answers with a content Uri; the app reads it from a copy in its cache dir
        val picked = Uri.parse("content://com.android.providers.downloads.documents/document/song.mp3")
        // The shadow content resolver returns these bytes when the app opens the picked Uri.
        shadowOf(app.activity.contentResolver).registerInputStream(picked, "ID3 song".byteInputStream())
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The copy in the cache dir keeps the Uri's last path segment as its file name.
        val copy = File(app.activity.cacheDir, "song.mp3")
        assertEquals(listOf(copy.path), app.sent("addMusic"))
        assertEquals("ID3 song", copy.readText())
        // The progress dialog stays open until Dart sends closeTransSongProgressDialog through
        // sendNotify2Native.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        app.call("sendNotify2Native", mapOf("content" to "closeTransSongProgressDialog"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun sharedSongIsSentAfterItsDelayAndHeadsetPlugReported() {
        val app = RunningApp()
        val song = File(app.activity.cacheDir, "shared.mp3").apply { writeText("ID3 song") }
        app.activity.sendBroadcast(Intent("action_send_song").putExtra("type", "audio/mpeg")
            .putExtra("action", Intent.ACTION_SEND).putExtra("flages", 0).putExtra("uri", Uri.fromFile(song).toString()))
        // After 4 s of looper time addMusic is still empty and after 6 s it is present, so the
        // send is posted with a delay of more than 4 s and at most 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(emptyList<Any>(), app.sent("addMusic"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(song.path), app.sent("addMusic"))
        // In a headset plug broadcast state 1 means plugged in; the app passes the value on to
        // Dart unchanged.
        app.activity.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), app.sent("headsetPlugStatus"))
    }

    @Test
    fun toastPhoneMailAndBrowserCalls() {
        val app = RunningApp()
        val started = shadowOf(app.activity)
        // androidToast takes its text under the argument key context and answers true.
        assertEquals(true, app.call("androidToast", mapOf("context" to "Saved")).result)
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        app.call("callPhone", mapOf("phoneNum" to "tel:10086"))
        // callPhone uses the tel: string unchanged as the data of an ACTION_CALL intent.
        started.nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:10086", it.dataString) }
        app.call("sendMail", mapOf("mailAddress" to listOf("help@example.com"), "context" to "Mail us"))
        // sendMail starts a chooser, so the mail intent sits in the chooser's EXTRA_INTENT, and
        // the address list arrives there as a String array under EXTRA_EMAIL.
        val mail = started.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("help@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        app.call("jumpBrowser", mapOf("url" to "https://example.com/help"))
        assertEquals("https://example.com/help", started.nextStartedActivity.dataString)
    }

    @Test
    fun saveImageToGalleryWritesAJpegOrAnswersFalse() {
        val app = RunningApp()
        val jpeg = ByteArrayOutputStream()
        val resolver = shadowOf(app.activity.contentResolver)
        // Registering a stream for the first row Uri under the images collection captures what the
        // app writes after its insert.
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), jpeg)
        // The input is a PNG, so JPEG bytes on output show that the app decodes the image and
        // encodes it again at the given quality.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val saved = app.call("saveImageToGallery", mapOf("imageBytes" to png.toByteArray(), "quality" to 90, "name" to "score.jpg"))
        assertEquals(true, saved.result)
        assertEquals("score.jpg", resolver.insertStatements.last().contentValues.getAsString("_display_name"))
        // 0xFF followed by 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg.toByteArray()[0])
        assertEquals(0xD8.toByte(), jpeg.toByteArray()[1])
        // Three bytes do not decode as an image, so the call answers false rather than throwing.
        val broken = app.call("saveImageToGallery", mapOf("imageBytes" to byteArrayOf(1, 2, 3), "quality" to 90, "name" to "x.jpg"))
        assertEquals(false, broken.result)
    }

    @Test
    fun downloadApkReportsProgressAndInstallsThroughTheFileProvider() {
        // A 10000-byte body of known content lets the saved file be compared byte for byte.
        val body = ByteArray(10_000) { it.toByte() }
        val server = serve { exchange -> exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            val app = RunningApp()
            // The url carries a time query parameter; without one the app opens the store page
            // instead, as the test further down shows.
            assertEquals(true, app.call("downloadApk", mapOf("url" to "${server.url}/galaxy.apk?time=1")).result)
            // The install intent appears only after the transfer, when the last progress value
            // reported is already 100.
            waitUntil { shadowOf(app.activity).peekNextStartedActivity() != null }
            val progress = app.sent("downloadProgress").map { it as Int }
            assertEquals(100, progress.last())
            // Progress never goes down: sorting leaves the list unchanged.
            assertEquals(progress.sorted(), progress)
            val install = shadowOf(app.activity).nextStartedActivity
            // The file is saved as mz_galaxy.apk in the cache dir, whatever the url's file name,
            // and handed to the installer through the FileProvider's cache path with the
            // package-archive MIME type.
            assertEquals("content://com.torbenor.galaxy.fileprovider/cache/mz_galaxy.apk", install.dataString)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertArrayEquals(body, File(app.activity.cacheDir, "mz_galaxy.apk").readBytes())
            // installApk starts the installer again for the same saved file and Uri.
            assertEquals(true, app.call("installApk").result)
            assertEquals(install.data, shadowOf(app.activity).nextStartedActivity.data)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun cancelDownloadStopsItAndReports404() {
        // The body trickles in, chunked: after disconnect every read fails, as on Android. (With a fixed
        // length the JDK's stream can end quietly instead, when a read comes between its two close steps.)
        val server = serve { exchange ->
            exchange.sendResponseHeaders(200, 0)
            // 5000 chunks of 1000 bytes, 10 ms apart, take about 50 s, far longer than the test
            // waits, so the transfer is still running when it is cancelled.
            repeat(5000) { exchange.responseBody.write(ByteArray(1000)); exchange.responseBody.flush(); Thread.sleep(10) }
        }
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            val app = RunningApp()
            app.call("downloadApk", mapOf("url" to "${server.url}/galaxy.apk?time=2"))
            // The cancel is sent only once progress has been reported, so it always meets a
            // running transfer.
            waitUntil { app.sent("downloadProgress").isNotEmpty() }
            // Cancelling uses downloadApk itself, with cancelDownload as the url value.
            app.call("downloadApk", mapOf("url" to "cancelDownload"))
            waitUntil { 404 in app.sent("downloadProgress") }
            // A cancelled download must not start the installer.
            assertEquals(null, shadowOf(app.activity).nextStartedActivity)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun downloadUrlWithoutTimeOpensTheStorePage() {
        val app = RunningApp()
        // The store's activity and a market: VIEW filter are registered so the package manager can
        // resolve the intent, which the app pins to that package.
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        shadowOf(app.activity.packageManager).apply {
            addActivityIfNotPresent(store)
            addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        }
        // A url without a time parameter downloads nothing and opens the app's own store listing
        // instead.
        app.call("downloadApk", mapOf("url" to "https://example.com/galaxy.apk"))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals("market://details?id=com.torbenor.galaxy", opened.dataString)
        assertEquals("com.android.vending", opened.`package`)
    }

    @Test
    fun changeIconSwitchesWhenTheAppGoesToTheBackground() {
        val app = RunningApp()
        // changeIcon does not answer at once; the reply waits until the activity has been paused
        // and stopped.
        val reply = app.call("changeIcon", mapOf("iconId" to 1))
        assertFalse(reply.isAnswered)
        app.controller.pause().stop()
        assertEquals(true, reply.result)
        // Afterwards the package has exactly one launcher entry, the one chosen by iconId 1.
        val launcherEntries = app.activity.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.activity.packageName), 0)
        assertEquals(listOf("com.torbenor.galaxy.美得理40周年庆"), launcherEntries.map { it.activityInfo.name })
    }

    @Test
    fun initUmengStartsAnalyticsWithTheAppKeyAndChannel() {
        val app = RunningApp()
        // initUmeng configures analytics with the key and channel held by MyApplication and with
        // automatic page collection, so the resumed MainActivity becomes the current page.
        app.call("initUmeng")
        assertEquals(MyApplication.umengAppKey, UMConfigure.getAppKey())
        assertEquals(MyApplication.umengChannel, UMConfigure.getChannel())
        assertEquals(MobclickAgent.PageMode.AUTO, MobclickAgent.getPageCollectionMode())
        assertEquals(MainActivity::class.java.name, MobclickAgent.getResumedPage())
    }

    @Test
    fun securityCenterIsAnsweredWhenTheModuleCloses() {
        val app = RunningApp()
        // The token goes to SecurityActivity, and the reply stays open until that module closes.
        val reply = app.call("securityCenter", mapOf("token" to "user-token"))
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(SecurityActivity::class.java.name, opened.component!!.className)
        assertFalse(reply.isAnswered)
        // Pressing back in SecurityActivity sends the closeModule broadcast; idling delivers it,
        // and the held reply answers with that message.
        Robolectric.buildActivity(SecurityActivity::class.java, opened).setup().get().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("closeModule", reply.result)
    }

    /**
     * Port 0 lets the system choose a free port; the handler registered for the root path serves
     * every request path.
     */
    private fun serve(handler: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { handler(it) }; start() }

    /**
     * The port is read back from the bound address because it is only chosen at bind time.
     */
    private val HttpServer.url get() = "http://127.0.0.1:${address.port}"
}
