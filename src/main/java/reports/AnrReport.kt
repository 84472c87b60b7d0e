/*
 * create stamps a new report with the current time, fromFile rebuilds one from a stored file, and
 * send writes the JSON to that file. toString and fromFile use the same three keys, so a valid
 * report that was sent reads back with the same fields.
 */
package reports

import org.json.JSONObject
import java.io.File

/**
 * One ANR: when it happened, the system's short message and the main thread's stack. Stored as
 * a JSON file in the reports directory; its JSON is also its text in an upload.
 */
class AnrReport private constructor(
    private val file: File,
    private val timestamp: Long?,
    private val reason: String?,
    private val callstack: String?
) {
    object Factory {
        @JvmStatic
        fun create(shortMsg: String?, stackTrace: String): AnrReport {
            val timestamp = System.currentTimeMillis()
            return AnrReport(File(AnrUtils.reportsDirectory(), "anr_log_$timestamp.json"), timestamp, shortMsg, stackTrace)
        }

        /** A file that is not a report's JSON gives a report that is not valid. */
        @JvmStatic
        fun fromFile(file: File): AnrReport {
            val json = try {
                JSONObject(file.readText())
            } catch (e: Exception) {
                null
            }
            // A missing or 0 timestamp becomes null, and text that is not JSON leaves every field
            // null, so the report is not valid.
            val timestamp = json?.optLong("timestamp", 0L)?.takeIf { it > 0 }
            return AnrReport(file, timestamp, json?.optString("reason"), json?.optString("callstack")?.takeIf { it.isNotEmpty() })
        }
    }

    fun isValid(): Boolean = timestamp != null && callstack != null

    /** Newest first. */
    fun compareWith(other: AnrReport): Int = other.timestamp!!.compareTo(timestamp!!)

    fun send() {
        // Creates the directory on first use; writeText replaces any earlier content.
        file.parentFile?.mkdirs()
        file.writeText(toString())
    }

    fun delete() {
        file.delete()
    }

    /**
     * A null field leaves its key out, since JSONObject.put with null removes the name.
     */
    override fun toString(): String =
        JSONObject().put("timestamp", timestamp).put("reason", reason).put("callstack", callstack).toString()
}
