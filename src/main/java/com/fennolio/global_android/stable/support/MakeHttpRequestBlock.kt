/*
 * Sends one GET request to the URL given at construction and returns the response body as text, or
 * null when it fails. Only http and https URLs are opened. A status other than 200, or any
 * exception thrown along the way, is logged and gives null.
 */
package com.fennolio.global_android.stable.support

import com.fennolio.global_android.util.Logger
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class MakeHttpRequestBlock(private val urlString: String) {

    fun execute(): String? {
        return try {
            val url = URL(urlString)
            val connection = when (url.protocol) {
                "https" -> {
                    url.openConnection() as HttpsURLConnection
                }
                "http" -> {
                    url.openConnection() as HttpURLConnection
                }
                else -> {
                    // Other schemes return null straight away, with nothing logged.
                    return null
                }
            }

            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "AndroidApp/1.0")
            connection.setRequestProperty("Accept", "application/json")

            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.log("HTTP 請求失敗，狀態碼: $responseCode")
                connection.disconnect()
                return null
            }

            // Reads the whole body into one string, and use closes the reader afterwards.
            connection.inputStream.bufferedReader().use { it.readText() }

        } catch (e: Exception) {
            Logger.log("HTTP 請求異常: ${e.message}")
            null
        }
    }
}
