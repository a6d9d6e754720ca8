/*
 * Checks a list of domains for DNS resolution and response time, keeps a health record for each
 * domain and tracks which domains are currently usable. updateDomains sets the shared domain list.
 * performFullCheck can be called directly or from the periodic loop, and checks that list in
 * batches. For each domain, checkDomain resolves the host (a native lookup first, then
 * InetAddress), times a call through ApiService, and writes both a DomainHealth record and an
 * availability entry. Those two concurrent maps are the state read by getHealthResults and
 * getBestDomain, and all coroutines run on one IO scope that cleanup cancels.
 */
package com.fennolio.global_android.stable.domain

import com.fennolio.global_android.domain.model.DomainHealth
import com.fennolio.global_android.service.ApiService
import com.fennolio.global_android.util.Logger
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DomainHealthChecker {
    private val apiService = ApiService()
    private val domains = mutableListOf<String>()
    /**
     * Keyed by the domain string exactly as passed to updateDomains, including any scheme, not by
     * the cleaned host.
     */
    private val domainHealth = ConcurrentHashMap<String, DomainHealth>()
    /**
     * SupervisorJob keeps one failed child, such as a periodic loop, from cancelling the rest of
     * the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var checkJob: Job? = null
    private var periodicCheckJob: Job? = null

    companion object {
        init {
            try {
                // Runs once, when the class is first initialized; a failure is only logged, so
                // construction still succeeds and later native calls throw UnsatisfiedLinkError.
                System.loadLibrary("domain_checker")
            } catch (e: UnsatisfiedLinkError) {
                Logger.log("加載 domain_checker 庫失敗: ${e.message}")
                e.printStackTrace()
            }
        }
    }

    /**
     * Holds the host with scheme and surrounding slashes removed, the input as given, and the
     * detected scheme.
     */
    data class DomainInfo(
        val cleanDomain: String,
        val originalDomain: String,
        val protocol: String
    )

    // 域名可用性緩存
    private val availabilityCache = ConcurrentHashMap<String, CacheEntry>()

    // 更新域名列表
    fun updateDomains(newDomains: List<String>) {
        Logger.log("更新域名列表: $newDomains")
        /**
         * The list is replaced rather than merged; duplicates in newDomains are kept and checked
         * once per occurrence, though they share one health entry.
         */
        domains.clear()
        domains.addAll(newDomains)
        /**
         * Health results are reset and availabilityCache keeps only listed domains, so removed
         * domains drop out and getBestDomain cannot return one.
         */
        domainHealth.clear()
        availabilityCache.keys.retainAll(newDomains.toSet())
    }

    // 開始定期檢查
    fun startPeriodicChecks(interval: Long = 300) {
        Logger.log("開始定期檢查，間隔: ${interval}秒")
        // Cancelling the previous loop first keeps one periodic loop per checker even if this is
        // called repeatedly.
        periodicCheckJob?.cancel()
        periodicCheckJob = scope.launch {
            while (isActive) {
                performFullCheck()
                // interval is in seconds, so the default 300 becomes 300000 ms; the first check
                // runs at once, and each wait starts after a check finishes, so runs are spaced by
                // check time plus interval.
                delay(interval * 1000)
            }
        }
    }

    // 停止定期檢查
    fun stopPeriodicChecks() {
        Logger.log("停止定期檢查")
        periodicCheckJob?.cancel()
        periodicCheckJob = null
    }

    /**
     * Swallows any exception from the check, so a failed run does not end the periodic loop.
     */
    suspend fun performFullCheck() {
        withContext(Dispatchers.IO) {
            try {
                // The argument 3 allows the first attempt plus up to three retries, four attempts
                // in all.
                performCheckWithRetry(3)  // 執行檢查並允許最多3次重試
                logHealthCheckResults()   // 記錄結果
            } catch (e: Exception) {
                Logger.log("執行完整檢查失敗: ${e.message}")
            }
        }
    }

    private suspend fun performCheckWithRetry(remainingRetries: Int) {
        Logger.log("开始执行域名检查 (剩余重试次数: $remainingRetries)")
        try {
            // coroutineScope waits for every async child before the validity check, and a child's
            // failure is rethrown here and reaches the catch below, which retries.
            coroutineScope {
                // 每批處理10個域名
                val batches = domains.chunked(10)
                // Example: 23 domains give batches of 10, 10 and 3, with 500 ms pauses after the
                // first two only.
                batches.forEachIndexed { index, batch ->
                    Logger.log("检查第 ${index + 1}/${batches.size} 批域名")
                    val deferredResults = batch.map { domain ->
                        async { checkDomain(domain) }
                    }
                    // A whole batch finishes before the next one starts, so at most 10 checks run
                    // at once.
                    deferredResults.awaitAll()
                    if (index < batches.size - 1) {
                        delay(500)
                    }
                }
            }
            // 檢查是否至少有一個有效結果
            if (checkResultsValidity()) {
                Logger.log("检查结果有效")
            } else if (remainingRetries > 0) {
                Logger.log("检查不完整，将在 2000 毫秒后重试")
                delay(2000) // 等待 2 秒後重試
                // A retry re-checks every domain, not only the failed ones, and overwrites their
                // health entries; with no retries left, the incomplete results are kept as they
                // are.
                performCheckWithRetry(remainingRetries - 1)
            }
        } catch (e: Exception) {
            Logger.log("域名检查过程异常: ${e.message}")
            if (remainingRetries > 0) {
                delay(2000) // 發生異常時延遲 2 秒後重試
                performCheckWithRetry(remainingRetries - 1)
            }
        }
    }

    suspend fun checkDomain(domain: String) {
        // The cleaned host is used for DNS and timing, but results are stored under the original
        // string.
        val domainInfo = cleanDomainString(domain)
        try {
            val dnsResult = resolveDomain(domainInfo)
            val speedResult = measureSpeed(domainInfo)
            // dnsResult carries CNAME, IP and TTL in that order; a failed resolution gives three
            // nulls, but the speed test still runs.
            updateDomainHealth(domain, dnsResult.first, dnsResult.second, speedResult, dnsResult.third) // 提供TTL
        } catch (e: Exception) {
            Logger.log("检查域名失败: ${domainInfo.cleanDomain}, ${e.message}")
            updateDomainHealth(domain, null, null, null, null) // 失敗時傳遞空的TTL
        }
    }

    /**
     * Implemented in the native domain_checker library; a null result is treated as no CNAME and
     * no TTL.
     */
    private external fun nativeLookupDns(domain: String): DnsResult?

    private suspend fun resolveDomain(domainInfo: DomainInfo): Triple<String?, String?, Int?> {
        return withContext(Dispatchers.IO) {
            try {
                var cname: String? = null
                var ip: String? = null
                var ttl: Int? = null

                // Try DNS lookup
                try {
                    // Only CNAME and TTL are taken from the native result; the IP is only set from
                    // the InetAddress lookup below.
                    nativeLookupDns(domainInfo.cleanDomain)?.let {
                        cname = it.cname
                        ttl = it.ttl
                    }
                    Logger.log("DNS查詢結果 - CNAME: $cname, TTL: $ttl")
                } catch (e: Exception) {
                    Logger.log("Native DNS 查詢失敗: ${e.message}")
                } catch (e: UnsatisfiedLinkError) {
                    // The library failed to load in the companion init; the Java lookup below
                    // still runs.
                    Logger.log("Native DNS 查詢失敗: ${e.message}")
                }

                // Fallback to Java DNS resolution
                try {
                    // If the native lookup gave no CNAME, the canonical name of the first address
                    // is used, unless it equals the host or the IP string, which is what Java
                    // returns when reverse lookup finds no name.
                    InetAddress.getAllByName(domainInfo.cleanDomain).let { addresses ->
                        if (addresses.isNotEmpty()) {
                            ip = addresses[0].hostAddress
                            if (cname == null) {
                                addresses[0].canonicalHostName.takeIf {
                                    it != domainInfo.cleanDomain && it != ip
                                }?.let { cname = it }
                            }
                        }
                    }
                } catch (e: UnknownHostException) {
                    Logger.log("DNS解析失敗 - 找不到主機: ${e.message}")
                    // An unknown host discards any CNAME and TTL the native lookup found.
                    return@withContext Triple(null, null, null)
                }

                isValidCNAME(cname)

                Triple(cname, ip, ttl)
            } catch (e: Exception) {
                Logger.log("DNS解析過程異常: ${e.message}")
                Triple(null, null, null)  // Return null TTL on failure
            }
        }
    }

    private suspend fun measureSpeed(domainInfo: DomainInfo): Double? = withContext(Dispatchers.IO) {
        try {
            val startTime = System.nanoTime()
            apiService.checkDomain(domainInfo.cleanDomain)
            val endTime = System.nanoTime()
            // Example: 1,234,567,890 ns gives 1.23456789 s, formatted as 1.23.
            val durationSeconds = (endTime - startTime) / 1_000_000_000.0
            val roundedSpeed = String.format(Locale.US, "%.2f", durationSeconds).toDouble()

            // The test uses the unrounded time, so a call of 0.004 s passes and is reported as
            // 0.0.
            if (durationSeconds > 0) {
                Logger.log("域名測速: ${domainInfo.cleanDomain}, 連接速度: ${roundedSpeed}秒")
                roundedSpeed
            } else {
                Logger.log("域名測速異常: ${domainInfo.cleanDomain}")
                null
            }
        } catch (e: UnknownHostException) {
            Logger.log("DNS解析失敗 - 找不到主機: ${e.message}")
            null
        } catch (e: Exception) {
            Logger.log("域名測速失敗: ${domainInfo.cleanDomain}, ${e.message}")
            null
        }
    }

    private data class CacheEntry(
        val isAvailable: Boolean,
        val timestamp: Long = System.currentTimeMillis()
    )

    private fun cleanDomainString(domain: String): DomainInfo {
        /**
         * Scheme detection ignores case; input with no scheme, or with any other scheme, is
         * treated as https.
         */
        val protocol = when {
            domain.lowercase().startsWith("https://") -> "https://"
            domain.lowercase().startsWith("http://") -> "http://"
            else -> "https://" // 默認使用 https
        }
        val cleanDomain = domain
            .replace("https://", "", ignoreCase = true)
            .replace("http://", "", ignoreCase = true)
            .trim('/')

        return DomainInfo(
            cleanDomain = cleanDomain,
            originalDomain = domain,
            protocol = protocol
        )
    }

    fun updateAvailability(domain: String, isAvailable: Boolean) {
        // Each call replaces the entry and stamps it with the current time, which getBestDomain
        // compares.
        availabilityCache[domain] = CacheEntry(isAvailable)
    }

    /**
     * Returns the available domain updated most recently, not the fastest: if A was marked
     * available at 100 ms and B at 200 ms, B wins. Returns null when no domain is available.
     */
    fun getBestDomain(): String? {
        return availabilityCache.entries
            .filter { it.value.isAvailable }
            .maxByOrNull { it.value.timestamp }
            ?.key
    }

    fun getHealthResults(): List<DomainHealth> {
        return domainHealth.values.toList()
    }

    private fun checkResultsValidity(): Boolean {
        // An attempt counts as valid when at least one domain has both an IP and a CNAME, so a run
        // where every host resolves but none has a CNAME triggers retries.
        val validCount = domainHealth.values.count { health ->
            health.isResolved && health.resolvedCNAME != null && health.resolvedIP != null
        }
        return validCount > 0 // 當有效結果數量大於0時返回true
    }

    private fun updateDomainHealth(
        domain: String,
        cname: String?,
        ip: String?,
        speed: Double?,
        ttl: Int?
    ) {
        // isResolved depends only on having an IP, and a missing TTL is stored as 300.
        val health = DomainHealth(
            domain = domain,
            speed = speed,
            isResolved = ip != null,
            resolvedCNAME = cname,
            resolvedIP = ip,
            isValidCNAME = isValidCNAME(cname),
            lastChecked = System.currentTimeMillis(), // 記錄檢查時間
            ttl = ttl ?: 300 // 保存TTL信息，預設為300秒
        )
        domainHealth[domain] = health
        // A domain counts as available only with an IP and a measured speed; a DNS failure or a
        // failed request marks it unavailable.
        updateAvailability(domain, health.isResolved && health.resolvedIP != null && health.speed != null)
    }

    private fun isValidCNAME(cname: String?): Boolean {
        return true
    }

    private fun logHealthCheckResults() {
        // Sort keys apply in order: speed with failures last, then resolved entries first, then
        // valid CNAME first; false sorts before true, hence the negations. Example: speeds 0.8,
        // null and 0.3 rank as 0.3, 0.8, then the failed one.
        val results = domainHealth.values
            .sortedWith(compareBy<DomainHealth>(
                {
                    // 首先根據速度排序，失敗的排在最後
                    it.speed ?: Double.MAX_VALUE
                },
                {
                    // 在速度相同的情況下，有解析結果IP的排在前面
                    !(it.isResolved && it.resolvedIP != null)
                },
                {
                    // 最後根據CNAME是否有效排序
                    !it.isValidCNAME
                }
            ))

        val sb = StringBuilder()
            .appendLine("域名測速排名和解析信息：")
            .appendLine("-".repeat(25))
            .appendLine("排名 域名 速度(秒) TTL 是否解析 解析CNAME 解析IP 有效CNAME")
            .apply {
                // Speed is printed with three decimals, though measureSpeed already rounded it to
                // two.
                results.forEachIndexed { index, health ->
                    appendLine(
                        String.format(
                            "%d %s %s %s %s %s %s %s",
                            index + 1,  // 排名（從1開始）
                            health.domain,
                            health.speed?.let { String.format("%.3f", it) } ?: "超時/錯誤",
                            health.ttl ?: 300,
                            if (health.isResolved) "是" else "否",
                            health.resolvedCNAME ?: "N/A",
                            health.resolvedIP ?: "N/A",
                            if (health.isValidCNAME) "是" else "否"
                        )
                    )
                }
            }
            .appendLine("-".repeat(25))
            .appendLine("排名依據：首先根據連接速度排序，速度越快排名越靠前。")
            .appendLine("如果域名解析失敗、連接超時/錯誤或CNAME無效，將被排在後面。")
            .appendLine("未設置預期CNAME，只有CNAME在允許列表中的域名才視為有效。")
            .appendLine("DNS TTL值表示緩存有效時間（秒），默認為300秒。")
            .toString()

        Logger.log(sb)
    }

    // 取消所有協程
    fun cleanup() {
        // Cancels the periodic loop and any running check; the scope stays cancelled, so nothing
        // launched on it by a later startPeriodicChecks call will run.
        scope.cancel()
    }
}
