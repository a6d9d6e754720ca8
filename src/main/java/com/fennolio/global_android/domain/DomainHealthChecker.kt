/*
 * Checks candidate domains over plain HTTP or in an off-screen WebView and records which ones
 * answer with the expected content. Every HTTP check goes through the private request, which opens
 * one connection per hop with automatic redirects off and checks each redirect target against the
 * listed hosts before going on. Results land in two concurrent maps: healthResults, written only
 * by performFullCheck, and the availability cache keyed by hostOf, written through
 * updateAvailabilityDetailed and read by getters that drop entries older than CACHE_EXPIRY_MILLIS.
 * The domain list is set with updateDomains; the tenant code and further listed hosts come from
 * DomainManager once it is initialized.
 */
package com.fennolio.global_android.domain

import android.content.Context
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.domain.model.DomainHealth
import com.fennolio.global_android.util.Logger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 防劫持域名健康檢查: HTTP checks that follow redirects by hand (status, redirect target, final
 * URL, content, response time; a redirect to an unlisted host is not followed), the backend
 * verification through the domain itself, the WebView
 * pre-check, and an availability cache whose entries expire after CACHE_EXPIRY_MILLIS.
 *
 * Content is valid when the page carries the tenant code of assets/domains.json (any HTML page
 * when no tenant code is set); a redirect target is valid (isValidCNAME) only on a listed host.
 */
class DomainHealthChecker {

    /**
     * Outcome of request: isAvailable only for a final 2xx answer, isValidCNAME stays true unless
     * a redirect went to an unlisted host, and responseTime is milliseconds from the first
     * connection, redirects included.
     */
    data class DomainCheckResult(
        val isAvailable: Boolean = false,
        val statusCode: Int = 0,
        val hasValidContent: Boolean = false,
        val isRedirect: Boolean = false,
        val finalUrl: String? = null,
        val isValidCNAME: Boolean = true,
        val errorMessage: String = "",
        val responseTime: Long = 0
    )

    /**
     * Condensed DomainCheckResult for logBatchResults; responseTime stays in milliseconds.
     */
    data class CheckResult(
        val domain: String,
        val isAvailable: Boolean,
        val isValidCNAME: Boolean,
        val isRedirect: Boolean,
        val responseTime: Long
    )

    /**
     * Built by WebViewPreCheckClient.finish, which leaves statusCode null and hasHiltScript false.
     */
    data class WebViewPreCheckResult(
        val domain: String,
        val isSuccess: Boolean,
        val statusCode: Int?,
        val hasErrorPage: Boolean,
        val responseTime: Long,
        val hasHiltScript: Boolean,
        val error: String?,
        val isRedirect: Boolean = false
    ) {
        val errorMessage: String? get() = error
    }

    /**
     * One availability record per host; responseTime here is in seconds because callers divide
     * milliseconds by 1000, and timestamp is taken at construction, so every update restarts the
     * expiry window.
     */
    private data class CacheEntry(
        val url: String,
        val isAvailable: Boolean,
        val responseTime: Double,
        val cnameValidated: Boolean,
        val notes: String,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        /**
         * Expired only strictly past 300 000 ms, so an entry exactly five minutes old still counts
         * as fresh.
         */
        fun isExpired() = System.currentTimeMillis() - timestamp > CACHE_EXPIRY_MILLIS
    }

    /**
     * hostOf keeps any port, so "a.com" and "a.com:443" are separate cache keys; input without
     * "://" is taken whole up to the first slash or query, e.g. "A.com?x=1" -> "a.com".
     */
    companion object {
        const val CACHE_EXPIRY_MILLIS = 5 * 60 * 1000L
        /**
         * request makes at most MAX_REDIRECTS + 1 connections, one per hop.
         */
        private const val MAX_REDIRECTS = 5

        /** "https://Host:443/path" -> "host:443" */
        fun hostOf(domain: String): String =
            domain.trim().substringAfter("://").substringBefore("/").substringBefore("?").lowercase()
    }

    /**
     * Guarded by synchronizing on the list itself; every reader copies it under the same lock.
     */
    private val domains = mutableListOf<String>()
    /**
     * Keyed by the domain string as given, not by host.
     */
    private val healthResults = ConcurrentHashMap<String, DomainHealth>()
    /**
     * Keyed by hostOf, so spellings of one host that differ in scheme, path or case share a single
     * entry and the last write wins.
     */
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    fun updateDomains(newDomains: List<String>) {
        synchronized(domains) {
            domains.clear()
            domains.addAll(newDomains)
        }
    }

    /**
     * Checks every listed domain as the detection does (CURRENT_VERIFICATION_MODE: the backend
     * verification of the tenant, or the content) and records its health and availability.
     */
    suspend fun performFullCheck() = coroutineScope {
        // Snapshot, so updateDomains during the check does not change which domains are checked.
        val targets = synchronized(domains) { domains.toList() }
        Logger.log("🔍 完整健康檢查: ${targets.size} 個域名")
        // One IO coroutine per domain, all in parallel; coroutineScope returns after all finish,
        // and an exception in one cancels the others.
        targets.map { domain ->
            async(Dispatchers.IO) {
                val result = when (AppConfig.Domain.CURRENT_VERIFICATION_MODE) {
                    AppConfig.Domain.VerificationMode.BACKEND_API -> verifyDomainWithBackendApi(domain, tenantCode(), 5000L)
                    AppConfig.Domain.VerificationMode.LEGACY -> quickCheckWithContent(null, domain)
                }
                // Healthy only with a 2xx answer whose content check passed; a redirect or any
                // other code gives false.
                val ok = result.isAvailable && result.hasValidContent
                // Resolved separately from the HTTP check with the port stripped, "h:443" -> "h";
                // a lookup failure just leaves isResolved false.
                val ip = try { InetAddress.getByName(hostOf(domain).substringBefore(":")).hostAddress } catch (e: Exception) { null }
                // speed is seconds and set only for healthy domains, e.g. 850 ms -> 0.85.
                healthResults[domain] = DomainHealth(
                    domain = domain,
                    speed = if (ok) result.responseTime / 1000.0 else null,
                    isResolved = ip != null,
                    resolvedIP = ip,
                    isValidCNAME = result.isValidCNAME,
                    lastChecked = System.currentTimeMillis()
                )
                // Also rewrites the cache entry, so a full check restarts the five-minute expiry
                // of every listed host.
                updateAvailabilityDetailed(domain, ok, result.responseTime / 1000.0, result.isValidCNAME, "完整健康檢查")
            }
        }.awaitAll()
        // Returns Unit rather than the list from awaitAll.
        Unit
    }

    fun getHealthResults(): List<DomainHealth> = healthResults.values.toList()

    fun updateAvailability(domain: String, isAvailable: Boolean, note: String) {
        // Records speed 0.0 with the redirect check passed, so an available entry made here sorts
        // first in getBestValidDomain.
        updateAvailabilityDetailed(domain, isAvailable, 0.0, true, note)
    }

    fun updateAvailabilityDetailed(domain: String, isAvailable: Boolean, responseTime: Double, cnameValidated: Boolean, notes: String) {
        val url = if (domain.contains("://")) domain.trimEnd('/') else "https://${hostOf(domain)}"
        cache[hostOf(domain)] = CacheEntry(url, isAvailable, responseTime, cnameValidated, notes)
        Logger.log("📝 域名緩存: $url 可用=$isAvailable 速度=${responseTime}s ($notes)")
    }

    /**
     * False for unknown hosts and for expired failures alike; only a fresh unavailable entry gives
     * true.
     */
    fun isKnownUnavailable(domain: String): Boolean =
        cache[hostOf(domain)]?.let { !it.isAvailable && !it.isExpired() } ?: false

    /** The fastest domain marked available and not expired. */
    fun getBestValidDomain(): String? = validEntries().minByOrNull { it.responseTime }?.url

    fun getAllValidDomains(): List<String> = validEntries().sortedBy { it.responseTime }.map { it.url }

    /**
     * Valid means available, redirect target accepted and not expired; the getters return each
     * entry's stored url, not its host key.
     */
    private fun validEntries() = cache.values.filter { it.isAvailable && it.cnameValidated && !it.isExpired() }

    /**
     * Remaining seconds turn negative for expired entries not yet removed; entries sharing one url
     * keep only the last in associate.
     */
    fun getCacheStatus(): Map<String, String> = cache.values.associate {
        it.url to "可用: ${it.isAvailable}, 速度: ${it.responseTime}s, CNAME有效: ${it.cnameValidated}, " +
            "剩餘: ${(CACHE_EXPIRY_MILLIS - (System.currentTimeMillis() - it.timestamp)) / 1000}s, 備註: ${it.notes}"
    }

    fun cleanExpiredCache() {
        // Getters already skip expired entries, so removing them only bounds the map's size.
        cache.entries.removeIf { it.value.isExpired() }
    }

    fun clearAllCache() {
        cache.clear()
    }

    /**
     * True when any entry is still fresh, whether it is available or not.
     */
    fun hasValidCache(): Boolean = cache.values.any { !it.isExpired() }

    /**
     * Keeps the domain list; only results and cache are cleared.
     */
    fun cleanup() {
        healthResults.clear()
        cache.clear()
    }

    /** HTTP, redirect target and content: the legacy verification. */
    suspend fun dualVerificationCheck(context: Context, domain: String): DomainCheckResult =
        quickCheckWithContent(context, domain)

    /**
     * Asks the backend behind the domain itself, GET /api/domain/verify?tenantCode=…: only the
     * real backend answers with this tenant's code. A redirect is not followed.
     */
    suspend fun verifyDomainWithBackendApi(domain: String, tenantCode: String, timeoutMillis: Long): DomainCheckResult {
        // Always https and only the host, so any scheme or path of the given domain is dropped;
        // the tenant code is URL-encoded.
        val url = "https://${hostOf(domain)}/api/domain/verify?tenantCode=${URLEncoder.encode(tenantCode, "UTF-8")}"
        // A 3xx answer returns at once with isAvailable false and isRedirect true.
        return request(url, timeoutMillis, followRedirects = false) { body ->
            val json = try { JSONObject(body) } catch (e: Exception) { null }
            // Content is valid only for a JSON body with valid true and, when a tenant code is
            // set, the same tenantCode; a non-JSON 2xx body leaves isAvailable true but
            // hasValidContent false.
            json != null && json.optBoolean("valid") && (tenantCode.isEmpty() || json.optString("tenantCode") == tenantCode)
        }
    }

    suspend fun quickCheckWithContent(context: Context?, domain: String): DomainCheckResult =
        lightweightHttpCheck(domain, 5000L)

    /**
     * Fetches the host root over https and follows redirects only while they stay on listed hosts.
     */
    suspend fun lightweightHttpCheck(domain: String, timeoutMs: Long): DomainCheckResult =
        request("https://${hostOf(domain)}/", timeoutMs, followRedirects = true) { body -> hasSiteContent(body) }

    /**
     * 800 ms is used for both the connect and the read timeout.
     */
    suspend fun checkDomainHttp(domain: String): DomainCheckResult = lightweightHttpCheck(domain, 800L)

    suspend fun quickCheckWithCNAMEDetailed(domain: String, timeoutPerDomain: Long): CheckResult {
        val result = lightweightHttpCheck(domain, timeoutPerDomain)
        return CheckResult(domain, result.isAvailable, result.isValidCNAME, result.isRedirect, result.responseTime)
    }

    fun logBatchResults(results: List<CheckResult>) {
        Logger.log("📊 批次檢查結果 (${results.size} 個):\n" + results.joinToString("\n") {
            "${it.domain}: 可用=${it.isAvailable}, CNAME有效=${it.isValidCNAME}, 重定向=${it.isRedirect}, ${it.responseTime}ms"
        })
    }

    /** Loads the domain in an off-screen WebView; the timeout ends it when no page callback comes. */
    suspend fun webViewPreCheck(context: Context, domain: String, timeout: Long = 8000L): WebViewPreCheckResult =
        withContext(Dispatchers.Main) {
            // The two launches belong to the withContext scope, so the call also waits for them;
            // WebViewPreCheckClient cancels timeoutJob when a page callback ends the check first.
            suspendCancellableCoroutine { continuation ->
                val hasResumed = AtomicBoolean()
                val startTime = System.currentTimeMillis()
                // Launched first so its Job can be handed to the load block.
                val timeoutJob = launch { webViewPreCheckTimeout(timeout, hasResumed, continuation, domain) }
                launch { webViewPreCheckBlock(context, domain, hasResumed, continuation, timeoutJob, startTime, this@DomainHealthChecker, timeout) }
            }
        }

    /**
     * This overload skips domains already present in httpResults and uses 800 ms; the other
     * overload uses the caller's timeout.
     */
    suspend fun checkRemainingInBackground(context: Context, remainingDomains: List<String>, httpResults: Map<String, DomainCheckResult>, batchSize: Int) =
        continueBackgroundHttpCheck(context, remainingDomains, httpResults, batchSize)

    suspend fun checkRemainingInBackground(context: Context, remainingDomains: List<String>, batchSize: Int, timeoutPerDomain: Int) =
        continueBackgroundTwoStageCheck(context, remainingDomains, batchSize, timeoutPerDomain)

    suspend fun continueBackgroundHttpCheck(context: Context, remainingDomains: List<String>, httpResults: Map<String, DomainCheckResult>, batchSize: Int) =
        continueBackgroundCheck(context, remainingDomains.filter { it !in httpResults }, batchSize, 800)

    suspend fun continueBackgroundTwoStageCheck(context: Context, remainingDomains: List<String>, batchSize: Int, timeoutPerDomain: Int) =
        continueBackgroundCheck(context, remainingDomains, batchSize, timeoutPerDomain)

    /** Checks the domains batch by batch and records each result in the cache. */
    suspend fun continueBackgroundCheck(context: Context, remainingDomains: List<String>, batchSize: Int, timeoutPerDomain: Int) = coroutineScope {
        Logger.log("🔄 背景檢查 ${remainingDomains.size} 個域名")
        // Batches run one after another and domains within a batch in parallel; a size of 0 or
        // less becomes 1, e.g. 7 domains in size 3 -> batches of 3, 3 and 1.
        for (batch in remainingDomains.chunked(batchSize.coerceAtLeast(1))) {
            batch.map { domain ->
                async(Dispatchers.IO) {
                    val result = lightweightHttpCheck(domain, timeoutPerDomain.toLong())
                    // Same health rule as performFullCheck: a 2xx answer plus valid content.
                    updateAvailabilityDetailed(domain, result.isAvailable && result.hasValidContent,
                        result.responseTime / 1000.0, result.isValidCNAME, "背景檢查")
                }
            }.awaitAll()
        }
    }

    /**
     * Empty until DomainManager is initialized, which turns the content check into a plain HTML
     * test and lets backend verification accept any tenant.
     */
    private fun tenantCode(): String =
        if (DomainManager.isInitialized()) DomainManager.getInstance().getTenantCode() else ""

    private fun hasSiteContent(body: String): Boolean {
        val tenant = tenantCode()
        // With a tenant code the raw body must contain it, case-sensitively; without one any body
        // containing "<html" in any case passes.
        return if (tenant.isEmpty()) body.contains("<html", ignoreCase = true) else body.contains(tenant)
    }

    /** A redirect target on the domain's own host or on a listed domain's host. */
    private fun isListedHost(host: String, original: String): Boolean {
        if (host == original) return true
        // Both lists are compared through hostOf, so listed entries match whatever scheme or path
        // they carry.
        val listed = synchronized(domains) { domains.toList() } +
            (if (DomainManager.isInitialized()) DomainManager.getInstance().getDomains() else emptyList())
        return listed.any { hostOf(it) == host }
    }

    private suspend fun request(
        url: String,
        timeoutMillis: Long,
        followRedirects: Boolean,
        validContent: (String) -> Boolean
    ): DomainCheckResult = withContext(Dispatchers.IO) {
        val start = System.currentTimeMillis()
        // Every hop is judged against this first host, not against the previous hop.
        val originalHost = hostOf(url)
        var current = url
        var redirected = false
        // Once an unlisted hop is seen it stays false for the rest of the chain.
        var validTarget = true
        try {
            // return@repeat moves on to the next hop; each return@withContext ends the whole
            // request.
            repeat(MAX_REDIRECTS + 1) {
                val connection = (URL(current).openConnection() as HttpURLConnection).apply {
                    connectTimeout = timeoutMillis.toInt()
                    readTimeout = timeoutMillis.toInt()
                    instanceFollowRedirects = false
                }
                try {
                    val code = connection.responseCode
                    val location = connection.getHeaderField("Location")
                    // A 3xx without Location falls through and is treated as a final non-2xx
                    // answer.
                    if (code in 300..399 && location != null) {
                        redirected = true
                        current = URL(URL(current), location).toString()
                        validTarget = validTarget && isListedHost(hostOf(current), originalHost)
                        // Stops at the first hop when not following, or at the first unlisted
                        // target, reporting that target as finalUrl.
                        if (!followRedirects || !validTarget) {
                            return@withContext DomainCheckResult(false, code, false, true, current, validTarget,
                                if (validTarget) "" else "最終域名CNAME不合法: ${hostOf(current)}", System.currentTimeMillis() - start)
                        }
                        return@repeat
                    }
                    // Only a 2xx body is read; other codes skip both the body and the content
                    // check.
                    val body = if (code in 200..299) connection.inputStream.bufferedReader().use { it.readText() } else ""
                    val content = code in 200..299 && validContent(body)
                    return@withContext DomainCheckResult(code in 200..299, code, content, redirected, current, validTarget,
                        if (validTarget) "" else "最終域名CNAME不合法: ${hostOf(current)}", System.currentTimeMillis() - start)
                } finally {
                    connection.disconnect()
                }
            }
            // Reached only after MAX_REDIRECTS + 1 redirect answers in a row.
            DomainCheckResult(false, 0, false, redirected, current, validTarget, "重定向次數過多", System.currentTimeMillis() - start)
        } catch (e: Exception) {
            // Any thrown failure becomes an unavailable result carrying the message, or the
            // exception class name when there is none.
            DomainCheckResult(false, 0, false, redirected, current, validTarget, e.message ?: e.javaClass.simpleName,
                System.currentTimeMillis() - start)
        }
    }
}
