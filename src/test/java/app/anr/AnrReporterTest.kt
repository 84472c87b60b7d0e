/*
 * Tests ANR reporting under Robolectric. Stored reports are uploaded at start to a local
 * AnrUploadServer, and the monitor records an ANR of this process that ErrorStateShadow plays by
 * returning a NOT_RESPONDING entry. Each test points AnrUtils.UPLOAD_URL_PROPERTY at its own
 * server and resets AnrReporter's started flag by reflection, so that init runs again. It then
 * waits for the upload threads before reading what the server stored under uploads. tearDown puts
 * back the property, Sdk.enabled and Features.anrDisabled for the next test.
 */
package app.anr

import android.app.ActivityManager
import android.app.ActivityManager.ProcessErrorStateInfo
import android.os.Looper
import android.os.Process
import com.torbenor.galaxy.MyApplication
import features.Features
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager
import reports.AnrReport
import reports.AnrUtils
import sdk.Sdk
import server.AnrUploadServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnrReporterTest.ErrorStateShadow::class])
class AnrReporterTest {

    /** Plays the ActivityManager's list of processes in an error state. */
    @Implements(ActivityManager::class)
    class ErrorStateShadow : ShadowActivityManager() {
        /**
         * null by default, so no process is in an error state until a test sets a list.
         */
        var errors: List<ProcessErrorStateInfo>? = null

        @Implementation
        protected fun getProcessesInErrorState(): List<ProcessErrorStateInfo>? = errors
    }

    @get:Rule
    val temp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private lateinit var uploads: File
    private lateinit var server: AnrUploadServer

    @Before
    fun setUp() {
        // Uploads from the application's own start may still be running, and waiting keeps them
        // from reaching the server set up below.
        awaitUploads() // the upload of the app's own start
        uploads = File(temp.root, "uploads")
        // Port 0 lets the system pick a free port, which is read back through server.port.
        server = AnrUploadServer.start(0, uploads.toPath())
        pointAt(server.port)
        // AnrReporter starts once per process; each test plays a new start.
        AnrReporter::class.java.getDeclaredField("started").apply { isAccessible = true }
            .let { (it.get(null) as AtomicBoolean).set(false) }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(AnrUtils.UPLOAD_URL_PROPERTY)
        Sdk.enabled = true
        Features.anrDisabled = false
    }

    private fun pointAt(port: Int) = System.setProperty(AnrUtils.UPLOAD_URL_PROPERTY, "http://127.0.0.1:$port")

    private fun storeReports(count: Int) = (1..count).map {
        // Two reports made in the same millisecond would share a name, so each one waits 2 ms.
        Thread.sleep(2) // reports are named by their millisecond
        AnrReport.Factory.create("report $it", "stack $it").apply { send() }
    }

    /** Waits for the uploads started so far and runs their callbacks. */
    private fun awaitUploads() {
        // join waits up to 10 s per upload thread for its network work; idling the main looper
        // then runs what those threads posted to it.
        Thread.getAllStackTraces().keys.filter { it.name == "AnrUtils upload" }.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The report texts of each upload the stand-in stored. */
    private fun received() = uploads.listFiles().orEmpty().sorted().map { file ->
        JSONArray(file.readText()).let { array -> (0 until array.length()).map { array.getString(it) } }
    }

    private fun reportTexts() = AnrUtils.listReportFiles().map { AnrReport.Factory.fromFile(it).toString() }

    private fun error(condition: Int, uid: Int, message: String) = ProcessErrorStateInfo().also {
        it.condition = condition
        it.uid = uid
        it.shortMsg = message
    }

    private fun setAnr(manager: ActivityManager, message: String) {
        // Only the shadow of the given manager changes; playAnr passes the one that
        // app.getSystemService returns, which is the one the monitor sees.
        Shadow.extract<ErrorStateShadow>(manager).errors =
            listOf(error(ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid(), message))
    }

    /**
     * Plays an ANR of this process, then ends it once the monitor has recorded it. The main thread
     * waits in one place meanwhile, so each of the monitor's looks sees the same stack.
     */
    private fun playAnr(message: String) {
        val manager = app.getSystemService(ActivityManager::class.java)
        setAnr(manager, message)
        thread {
            // 10 s leaves room for about 20 of the monitor's looks.
            val deadline = System.currentTimeMillis() + 10_000 // the monitor looks every 500 ms
            // Meanwhile the main thread is blocked in join below, and that is the stack the
            // monitor records.
            while (reportTexts().none { it.contains(message) } && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // An empty list ends the ANR for the next look.
            Shadow.extract<ErrorStateShadow>(manager).errors = null
            Thread.sleep(100) // a look already under way ends before the main thread moves on
        }.join()
    }

    @Test
    fun startUploadsFiveNewestReportsThenRecordsAnAnrOncePerStack() {
        val reports = storeReports(6)
        app.onCreate()
        Thread.sleep(100) // the monitor's first look, right at its start, sees no ANR yet
        playAnr("Input dispatching timed out")
        awaitUploads()

        // Of six reports made oldest first, the five newest go out in a single upload, newest
        // first.
        assertEquals(listOf(reports.reversed().take(5).map { it.toString() }), received())
        val left = reportTexts()
        // The sixth, oldest report is gone as well, so only the ANR recorded afterwards is left.
        assertEquals(1, left.size)
        assertTrue(left[0].contains("Input dispatching timed out"))
        // The recorded stack holds this test's name because the main thread was waiting inside it.
        assertTrue(left[0].contains("startUploadsFiveNewestReportsThenRecordsAnAnrOncePerStack"))
    }

    @Test
    fun failedOrUnsuccessfulUploadKeepsReports() {
        val reports = storeReports(2).map { it.toString() }.sorted()
        // The socket is closed at once, so nothing listens on that port and the upload fails to
        // connect.
        pointAt(ServerSocket(0).use { it.localPort })
        AnrReporter.init()
        awaitUploads()
        assertEquals(reports, reportTexts().sorted())

        // Where the stand-in stores lies a file, so it answers {"success":false}.
        val unsuccessful = AnrUploadServer.start(0, temp.newFile().toPath())
        pointAt(unsuccessful.port)
        // uploadReports alone, without a new init, sends the kept reports again.
        AnrReporter.uploadReports()
        awaitUploads()
        unsuccessful.stop()
        assertEquals(reports, reportTexts().sorted())
    }

    @Test
    fun disabledSdkOrAnrFeatureUploadsNothingButMonitoringRuns() {
        storeReports(1)
        // Uploads are blocked first by the SDK switch and then by the ANR feature flag, so each
        // switch is shown to stop uploads on its own.
        Sdk.enabled = false
        AnrReporter.init()
        playAnr("while disabled")
        Sdk.enabled = true
        Features.anrDisabled = true
        AnrReporter.uploadReports()
        awaitUploads()

        // Nothing was received, yet both the stored report and the ANR recorded while disabled
        // stay on disk.
        assertEquals(emptyList<Any>(), received())
        assertTrue(reportTexts().any { it.contains("report 1") })
        assertTrue(reportTexts().any { it.contains("while disabled") })
    }

    @Test
    fun invalidReportFilesAreLeftOut() {
        val valid = storeReports(1).map { it.toString() }
        // The files are named like real reports so that listReportFiles picks them up.
        val notJson = File(AnrUtils.reportsDirectory(), "anr_log_1.json").apply { writeText("not json") }
        val noStack = File(AnrUtils.reportsDirectory(), "anr_log_2.json").apply { writeText("{\"timestamp\":2}") }
        AnrReporter.init()
        awaitUploads()

        assertEquals(listOf(valid), received())
        // Only the valid report was uploaded and removed; both broken files stay where they were.
        assertEquals(setOf(notJson, noStack), AnrUtils.listReportFiles().toSet())
    }

    @Test
    fun onlyThisProcessNotRespondingCountsAndTheSameStackOnlyOnce() {
        val manager = Shadow.newInstanceOf(ActivityManager::class.java)
        // A crash of this uid and an ANR of another uid must both be ignored.
        Shadow.extract<ErrorStateShadow>(manager).errors = listOf(
            error(ProcessErrorStateInfo.CRASHED, Process.myUid(), "crashed"),
            error(ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid() + 1, "other app"))
        AnrMonitor.checkProcessErrors(manager)
        assertEquals(0, AnrUtils.listReportFiles().size)

        setAnr(manager, "same")
        // The same call line gives the same stack, so the second check records nothing new.
        repeat(2) { AnrMonitor.checkProcessErrors(manager) }
        assertEquals(1, AnrUtils.listReportFiles().size)
        // The 2 ms wait gives the next report its own name.
        Thread.sleep(2)
        AnrMonitor.checkProcessErrors(manager) // called from another line: another stack
        assertEquals(2, AnrUtils.listReportFiles().size)
    }
}
