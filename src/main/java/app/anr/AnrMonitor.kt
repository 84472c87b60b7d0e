/*
 * Polls every 500 ms for processes under this app's uid that the system reports as not responding,
 * and sends an AnrReport built from the main thread's stack. start() schedules checkTask on a
 * single-thread scheduler with no initial delay. Each run gets the ActivityManager from
 * Sdk.applicationContext and passes it to checkProcessErrors. lastReportedStack is shared across
 * runs and stops the same stack from being sent twice in a row. Every entry point returns early
 * when CrashShield.isObjectCrashing is true for this object, and sends Throwables to
 * CrashShield.handleThrowable.
 */
package app.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import reports.AnrReport
import reports.AnrUtils
import shield.CrashShield
import sdk.Sdk
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AnrMonitor {
    private val uid = Process.myUid()
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * A later poll that finds an identical stack does not send it again, so a freeze whose stack
     * stays the same produces one report instead of one per poll.
     */
    private var lastReportedStack = ""

    private val checkTask = Runnable {
        if (!CrashShield.isObjectCrashing(AnrMonitor::class.java)) {
            try {
                val manager = Sdk.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                checkProcessErrors(manager)
            } catch (e: Exception) {
                // ignore
            } catch (e: Throwable) {
                CrashShield.handleThrowable(e, AnrMonitor::class.java)
            }
        }
    }

    @JvmStatic
    fun checkProcessErrors(manager: ActivityManager?) {
        if (CrashShield.isObjectCrashing(AnrMonitor::class.java)) {
            return
        }
        try {
            manager?.processesInErrorState?.let {
                for (info in it) {
                    val isAnrState = (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING)
                    if (isAnrState && info.uid == uid) {
                        val mainThread = Looper.getMainLooper().thread
                        val stackTrace = AnrUtils.getStackTrace(mainThread)
                        
                        if (stackTrace != lastReportedStack && AnrUtils.isAnrCandidate(mainThread)) {
                            lastReportedStack = stackTrace
                            AnrReport.Factory.create(info.shortMsg, stackTrace).send()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            CrashShield.handleThrowable(e, AnrMonitor::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (CrashShield.isObjectCrashing(AnrMonitor::class.java)) {
            return
        }
        try {
            // With a fixed delay, the 500 ms count starts when each run ends, so a slow check
            // never overlaps the next one on the single scheduler thread.
            scheduler.scheduleWithFixedDelay(checkTask, 0L, 500L, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            CrashShield.handleThrowable(e, AnrMonitor::class.java)
        }
    }
}
