package app.config

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class ApiClient {

    /**
     * The callback runs on the fetching thread. On any exception (no connection, an HTTP error
     * status, a timeout) the error is printed and the callback gets an empty text, which no caller
     * takes as success.
     */
    private fun fetchUrl(url: URL, callback: (String) -> Unit) {
        var connection: HttpURLConnection? = null
        var reader: BufferedReader? = null
        try {
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            val inputStream = connection.inputStream
            reader = BufferedReader(InputStreamReader(inputStream))
            val response = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // readLine strips line breaks, so a multi-line body arrives joined with no
                // separators.
                response.append(line)
            }

            callback.invoke(response.toString())
        } catch (e: Exception) {
            e.printStackTrace()
            callback.invoke("")
        } finally {
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            connection?.disconnect()
        }
    }

    fun requestAsync(
        requestUrl: String,
        clientType: Int,
        mapValue: Map<String, Any>,
        callback: (String) -> Unit
    ) {
        var params: String = ""
        // Each entry is appended as its toString text, URL-encoded, so a map of a to 1 and b to
        // "x y" adds "&a=1&b=x+y".
        mapValue.mapValues { (key, value) ->
            params += "&${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value.toString(), "UTF-8")}"
        }

        // The language parameter carries the region code.
        val urlString = "${baseUrl}${requestUrl}?clientType=$clientType&language=${AppConfig.settings.regionCode}$params"

        val url = URL(urlString)

        // Every call starts its own thread.
        Thread {
            fetchUrl(url, callback)
        }.start()
    }

    companion object {
        /** The cloud API's base address; a run points it at this machine (-DcloudApiBaseUrl=http://127.0.0.1:port/). */
        var baseUrl: String = System.getProperty("cloudApiBaseUrl", "https://cloud.brand-three.example/")
    }
 }
