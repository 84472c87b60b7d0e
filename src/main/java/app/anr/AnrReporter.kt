/*
 * Uploads stored ANR reports once and then starts live monitoring. init() does its work only on
 * the first call: it uploads pending reports when Sdk.isEnabled() and then calls
 * AnrMonitor.start(). uploadReports() loads the report files, keeps those that pass isValid and
 * sorts them with compareWith. It puts at most five into a JSON array sent as "anr_reports" and
 * hands the response to onUploadResponse, which deletes the reports when the server reports
 * success.
 */
package app.anr

import reports.AnrReport
import reports.AnrUtils
import shield.CrashShield
import sdk.Sdk
import sdk.UploadResponse
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException
import features.Features

object AnrReporter {
    private val started = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun init() {
        if (CrashShield.isObjectCrashing(AnrReporter::class.java)) {
            return
        }
        try {
            // getAndSet returns the previous value, so every call after the first returns here
            // without uploading or starting the monitor again.
            if (started.getAndSet(true)) {
                return
            }

            if (Sdk.isEnabled()) {
                uploadReports()
            }

            AnrMonitor.start()
        } catch (e: Throwable) {
            CrashShield.handleThrowable(e, AnrReporter::class.java)
        }
    }

    @JvmStatic
    fun uploadReports() {
        if (CrashShield.isObjectCrashing(AnrReporter::class.java)) {
            return
        }
        try {
            if (Features.isAnrDisabled()) {
                return
            }

            // Initialize reports
            val reports = AnrUtils.listReportFiles()
                .map { AnrReport.Factory.fromFile(it) }
                .filter { it.isValid() }
                .sortedWith { o1, o2 -> compareReports(o1, o2) }

            // Upload AnrReport
            val uploadCount = minOf(reports.size, 5)
            // With 8 valid reports, uploadCount is 5 and sorted indices 0 to 4 are sent; with 2
            // reports, both are sent.
            val validReportJsonArray = JSONArray()
            for (i in 0 until uploadCount) {
                validReportJsonArray.put(reports[i])
            }
            AnrUtils.upload("anr_reports", validReportJsonArray) { response ->
                onUploadResponse(reports, response)
            }
        } catch (e: Throwable) {
            CrashShield.handleThrowable(e, AnrReporter::class.java)
        }
    }

    private fun compareReports(first: AnrReport, other: AnrReport): Int {
        if (CrashShield.isObjectCrashing(AnrReporter::class.java)) {
            return 0
        }
        return try {
            first.compareWith(other)
        } catch (e: Throwable) {
            // A comparison that throws counts as equal (0), so one bad report does not abort the
            // whole sort.
            CrashShield.handleThrowable(e, AnrReporter::class.java)
            0
        }
    }

    private fun onUploadResponse(reports: List<AnrReport>, response: UploadResponse) {
        if (CrashShield.isObjectCrashing(AnrReporter::class.java)) {
            return
        }
        try {
            try {
                // Remove the AnrReports that are successfully uploaded
                if (response.error == null) {
                    val json = response.json
                    if (json?.getBoolean("success") == true) {
                        for (report in reports) {
                            report.delete()
                        }
                    }
                }
            } catch (_: JSONException) {
            }
        } catch (e: Throwable) {
            CrashShield.handleThrowable(e, AnrReporter::class.java)
        }
    }
}
