/*
 * Performs a blocking GET to an IP-info endpoint and parses the body as JSON, returning null on
 * any non-200 status or exception.
 */
package com.fennolio.global_android.util

import android.os.Build
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 從指定 URL 取得 IP 資訊 JSON
 */
internal fun getIpInfoFromApi(apiUrl: String, apiType: String): JSONObject? {
    // Declared outside the try so finally can disconnect it; it stays null if the URL is
    // malformed.
    var connection: HttpURLConnection? = null

    return try {
        val urlObj = URL(apiUrl)
        connection = urlObj.openConnection() as HttpURLConnection

        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.requestMethod = "GET"
        connection.setRequestProperty("User-Agent", "Android/${Build.VERSION.RELEASE}")
        connection.setRequestProperty("Accept", "application/json")
        // Only the "ipip" type adds this header; any other apiType string gets the same request
        // without it.
        if (apiType == "ipip") connection.setRequestProperty("Accept-Charset", "UTF-8")

        val responseCode = connection.responseCode
        Logger.log("IP API響應碼: $responseCode")

        if (responseCode == HttpURLConnection.HTTP_OK) {
            val response = connection.inputStream.use { input ->
                BufferedReader(input.reader()).use { it.readText() }
            }
            Logger.log("IP API響應 ($apiType): $response")
            JSONObject(response)
        } else {
            Logger.log("IP API響應錯誤 ($apiType): $responseCode")
            null
        }
    } catch (e: Exception) {
        Logger.log("IP API請求異常: ${e.message}")
        null
    } finally {
        connection?.disconnect()
    }
}
