/*
 * Talks to the backend at API_BASE_URL and probes domains directly, all over HttpURLConnection
 * with 10-second timeouts and an Accept of JSON. request and responseCode open a connection, use
 * it once and always disconnect; request throws IOException on any non-2xx code. The suspend
 * methods move onto Dispatchers.IO, while checkDomain, updateDomainsJson and
 * getTenantCodeFromAssets block the calling thread. The tenant code always comes from the packaged
 * asset, and updateDomainsJson writes the bootstrap list beside it into files/domains.json.
 */
package com.fennolio.global_android.service

import com.fennolio.global_android.App
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.domain.model.BootstrapConfig
import com.fennolio.global_android.domain.model.DomainHealth
import com.fennolio.global_android.util.Logger
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 後端 API 與域名連通性請求
 */
class ApiService {
    /**
     * Read once per instance, so a later change of the setting reaches only new instances.
     */
    private val baseUrl = AppConfig.Network.API_BASE_URL.trimEnd('/')

    /** GET /api/domains: {"domains": [...]} */
    suspend fun fetchDomains(): List<String> = withContext(Dispatchers.IO) {
        // Throws on a non-2xx answer or a body without a domains array; empty entries are dropped.
        val domains = JSONObject(request("$baseUrl/api/domains")).getJSONArray("domains")
        (0 until domains.length()).map { domains.getString(it) }.filter { it.isNotEmpty() }
    }

    /** POST /api/domains/health: one object per checked domain */
    suspend fun reportDomainHealth(results: List<DomainHealth>) = withContext(Dispatchers.IO) {
        // JSONObject.NULL keeps a key with a null value, since put with a Kotlin null would remove
        // the key.
        val report = JSONArray(results.map {
            JSONObject()
                .put("domain", it.domain)
                .put("speed", it.speed ?: JSONObject.NULL)
                .put("isResolved", it.isResolved)
                .put("resolvedIP", it.resolvedIP ?: JSONObject.NULL)
                .put("resolvedCNAME", it.resolvedCNAME ?: JSONObject.NULL)
                .put("lastChecked", it.lastChecked)
        })
        request("$baseUrl/api/domains/health", "POST", report.toString())
        Unit
    }

    /** true when the URL answers 2xx or 3xx */
    suspend fun checkUrlAvailability(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // The code read is the final one after HttpURLConnection's own redirect following.
            responseCode(withScheme(url)) in 200..399
        } catch (e: Exception) {
            Logger.log("URL 檢測失敗: $url, ${e.message}")
            false
        }
    }

    /** Throws when the domain does not answer 2xx or 3xx. */
    fun checkDomain(domain: String) {
        // Any exception from the connection propagates to the caller as well.
        val code = responseCode(withScheme(domain))
        if (code !in 200..399) throw IOException("HTTP $code: $domain")
    }

    /**
     * Reads the packaged asset, never the files/domains.json that updateDomainsJson writes; a
     * missing file or key gives "".
     */
    fun getTenantCodeFromAssets(): String = try {
        App.getInstance().assets.open("domains.json").bufferedReader().use {
            JSONObject(it.readText()).optString("tenantCode", "")
        }
    } catch (e: Exception) {
        Logger.log("讀取租戶代碼失敗: ${e.message}")
        ""
    }

    /** GET /api/bootstrap?tenantCode=…: the domains of a valid bootstrap config, else none */
    suspend fun fetchFromBootstrap(tenantCode: String): List<String> = withContext(Dispatchers.IO) {
        val json = request("$baseUrl/api/bootstrap?tenantCode=${URLEncoder.encode(tenantCode, "UTF-8")}")
        val config = BootstrapConfig.fromJson(json)
        // A config that is missing or fails isValid yields an empty list instead of an error.
        if (config != null && config.isValid()) config.domains else emptyList()
    }

    /** Keeps the bootstrap domains in files/domains.json, in the form of assets/domains.json. */
    fun updateDomainsJson(domains: List<String>) {
        val json = JSONObject()
            .put("tenantCode", getTenantCodeFromAssets())
            .put("domains", JSONArray(domains))
        // Overwrites the whole file each time.
        File(App.getInstance().filesDir, "domains.json").writeText(json.toString())
    }

    private fun withScheme(domain: String) = if (domain.startsWith("http")) domain else "https://$domain"

    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = method
            setRequestProperty("Accept", "application/json")
        }

    private fun responseCode(url: String): Int {
        val connection = open(url, "GET")
        return try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private fun request(url: String, method: String = "GET", body: String? = null): String {
        val connection = open(url, method)
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Written before responseCode is read, since reading it sends the request.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            // Thrown inside try, so the finally block still disconnects.
            if (code !in 200..299) throw IOException("HTTP $code: $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
