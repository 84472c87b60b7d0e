/*
 * Reads thread stacks, tells a main loop waiting for messages from a stuck one, finds the stored
 * report files under the app's files directory, and POSTs a JSON array to an endpoint whose base
 * comes from a system property or a fallback.
 */
package reports

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import sdk.Sdk
import sdk.UploadResponse
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object AnrUtils {
    /** Setting: the upload endpoint; a run points it at this machine. */
    const val UPLOAD_URL_PROPERTY = "anr.upload.url"
    private const val DEFAULT_UPLOAD_URL = "http://127.0.0.1:8093"

    @JvmStatic
    fun getStackTrace(thread: Thread): String = thread.stackTrace.joinToString("\n")

    /**
     * A thread idle in its looper's wait is not what made the process stop responding.
     */
    @JvmStatic
    fun isAnrCandidate(thread: Thread): Boolean {
        // An empty stack, as for a thread that is not alive, is never a candidate.
        val top = thread.stackTrace.firstOrNull() ?: return false
        return !(top.className == "android.os.MessageQueue" && top.methodName == "nativePollOnce")
    }

    /**
     * Reads Sdk.applicationContext, which throws if Sdk has not been given its context yet.
     */
    @JvmStatic
    fun reportsDirectory(): File = File(Sdk.applicationContext.filesDir, "anr_reports")

    /**
     * listFiles gives null when the directory does not exist yet, hence the empty list;
     * subdirectories are dropped.
     */
    @JvmStatic
    fun listReportFiles(): List<File> = reportsDirectory().listFiles()?.filter { it.isFile } ?: emptyList()

    /**
     * POSTs the array to the endpoint's path on a thread of its own; the callback runs on the
     * main thread.
     */
    @JvmStatic
    fun upload(path: String, jsonArray: JSONArray, callback: (UploadResponse) -> Unit) {
        // Built on the calling thread, so a malformed URL throws here rather than reaching the
        // callback.
        val url = URL(System.getProperty(UPLOAD_URL_PROPERTY, DEFAULT_UPLOAD_URL) + "/" + path)
        Thread({
            val response = post(url, jsonArray.toString())
            Handler(Looper.getMainLooper()).post { callback(response) }
        }, "AnrUtils upload").start()
    }

    private fun post(url: URL, body: String): UploadResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            // A status of 400 or more makes inputStream throw, as does a body that is not JSON;
            // either way the exception becomes the error.
            UploadResponse(JSONObject(connection.inputStream.bufferedReader().use { it.readText() }), null)
        } catch (e: Exception) {
            UploadResponse(null, e)
        } finally {
            connection?.disconnect()
        }
    }
}
