/*
 * Keeps an ordered list of candidate domains and an index to the one in use, and moves that index
 * in response to health results, manual switches and fresh lists. After initialize has built the
 * single instance, startBackgroundMonitoring runs a loop that fetches the list from ApiService,
 * runs DomainHealthChecker's full check, reports the results and, when auto switch is on, moves to
 * the checker's best domain and asks WebViewManager to reload. A fetched list is kept in shared
 * preferences for 24 hours and serves as a fallback when a fetch fails or comes back empty. Reads
 * and writes of the list and index lock on the list itself.
 */
package com.fennolio.global_android.domain

import android.content.Context
import android.net.Uri
import com.fennolio.global_android.App
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.service.ApiService
import com.fennolio.global_android.util.Logger
import com.fennolio.global_android.web.WebViewManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The constructor is private, so the only instance comes from initialize, which passes the
 * application context.
 */
class DomainManager private constructor(val context: Context) {
    private val apiService = ApiService()
    /**
     * Public, so callers can reach the health results that both the monitoring loop and manual
     * switching use.
     */
    val healthChecker = DomainHealthChecker()
    /**
     * SupervisorJob keeps a failed child coroutine from cancelling the scope, and cleanup cancels
     * all of it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Preferences come from the App singleton, not from the context passed in, so App must exist
     * before this runs.
     */
    private val sharedPrefs = App.getInstance().getSharedPreferences("domain_prefs", Context.MODE_PRIVATE)
    /**
     * The index points into domains and is only meaningful while it stays inside that list, so
     * code that refills the list also resets it.
     */
    private var currentDomainIndex = 0
    private val domains = mutableListOf<String>()

    // 背景監控協程管理（防重複啟動）
    private var monitoringJob: Job? = null
    private val monitoringLock = Any()

    // 第一輪完整健檢完成旗標（避免啟動初期誤判全域不可用）
    @Volatile
    private var hasCompletedAtLeastOneFullCheck: Boolean = false

    /**
     * Double-checked locking: the volatile field makes a finished instance visible to other
     * threads without taking the lock.
     */
    companion object {
        @Volatile
        private var instance: DomainManager? = null
        
        fun isInitialized(): Boolean = instance != null
        
        /**
         * Throws until initialize has run; callers that may come first can use isInitialized.
         */
        fun getInstance(): DomainManager {
            return instance ?: throw IllegalStateException("DomainManager not initialized")
        }
        
        fun initialize(context: Context) {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        // init runs inside apply, before the field is assigned, so no other thread
                        // can see a half-initialized instance.
                        instance = DomainManager(context.applicationContext).apply {
                            init()
                        }
                    }
                }
            }
        }

        private const val KEY_CACHE_TIMESTAMP = "domain_cache_timestamp"
        private const val KEY_DOMAIN_CACHE = "domain_cache"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an Int.
         */
        private const val CACHE_VALID_DURATION = 24 * 60 * 60 * 1000 // 24小时
    }

    private fun init() {
        Logger.log("初始化 DomainManager")
        // 先設置自動切換為啟用狀態
        setAutoSwitchEnabled(true)
        Logger.log("已設置自動切換狀態為: ${isAutoSwitchEnabled()}")
       
        Logger.log("DomainManager初始化完成，域名載入由SplashActivity負責")
    }

    // 外部啟動背景監控方法（防重複啟動）
    fun startBackgroundMonitoring() {
        synchronized(monitoringLock) {
            // Starts a loop when there is no job or the old one has finished or been cancelled;
            // the lock keeps two quick calls from both starting one.
            if (monitoringJob?.isActive != true) {
                Logger.log("🚀 啟動背景域名監控")
                monitoringJob = startDomainMonitoring()
            } else {
                Logger.log("🔄 背景域名監控已在運行，跳過重複啟動")
            }
        }
    }

    // 停止背景監控方法
    fun stopBackgroundMonitoring() {
        synchronized(monitoringLock) {
            // Cancelling lets the loop stop at its next suspension, usually the delay between
            // rounds.
            monitoringJob?.cancel()
            monitoringJob = null
            Logger.log("🛑 已停止背景域名監控")
        }
    }

    fun isAutoSwitchEnabled(): Boolean {
        // Defaults to true when nothing has been stored yet.
        val value = sharedPrefs.getBoolean("auto_switch_enabled", true)
        Logger.log("獲取自動切換設置值: $value")
        return value
    }

    fun setAutoSwitchEnabled(value: Boolean) {
        Logger.log("設置自動切換狀態為: $value")
        sharedPrefs.edit().putBoolean("auto_switch_enabled", value).apply()
    }

    private suspend fun validateDomain(domain: String): Boolean {
        return try {
            val health = healthChecker.getHealthResults().find { it.domain == domain }
            if (health != null) {
                val isValid = health.isResolved && health.resolvedIP != null && health.speed != null
                
                if (isValid) {
                    val message = """
                    域名驗證成功: $domain
                    IP: ${health.resolvedIP}
                    CNAME: ${health.resolvedCNAME}
                    速度: ${health.speed}s
                """.trimIndent()
                    Logger.log(message)
                } else {
                    val message = """
                    域名驗證失敗: $domain
                    解析狀態: ${health.isResolved}
                    IP: ${health.resolvedIP}
                    CNAME: ${health.resolvedCNAME}
                    速度: ${health.speed}
                """.trimIndent()
                    Logger.log(message)
                }
                isValid
            } else {
                Logger.log("無檢查結果，觸發檢查: $domain")
                healthChecker.performFullCheck()
                false // 首次檢查時不使用未驗證的域名
            }
        } catch (e: Exception) {
            Logger.log("域名驗證出錯: $domain, ${e.message}")
            false
        }
    }

    private fun loadDefaultDomain() {
        val defaultDomain = AppConfig.Domain.getDefaultDomain(context)
        if (!defaultDomain.isNullOrEmpty()) {
            domains.add(defaultDomain)
            Logger.log("加載默認域名: $defaultDomain")
        }
    }

    fun getCurrentDomain(): String? {
        // getOrNull returns null for an empty list or an index outside it, instead of throwing.
        // The lock keeps the read from meeting a list that updateDomainList is refilling.
        val currentDomain = synchronized(domains) { domains.getOrNull(currentDomainIndex) }
        if (currentDomain != null) {
            Logger.log("獲取當前域名: $currentDomain")
        }
        return currentDomain
    }

    fun getNextDomain(currentDomain: String): String? {
        synchronized(domains) {
            // When the list is empty, it is filled from the cache, but only if the cache is under
            // 24 hours old.
            if (domains.isEmpty()) {
                val cachedDomains = loadDomainCache()
                if (cachedDomains.isNotEmpty()) {
                    domains.addAll(cachedDomains)
                }
            }

            if (domains.isNotEmpty()) {
                val currentIndex = domains.indexOf(currentDomain)
                // For [a, b, c] with current b, currentIndex is 1 and the scan starts at 2, so it
                // tries c, then a, then b, and skips b as the current one.
                val cycleStart = if (currentIndex == -1) 0 else (currentIndex + 1) % domains.size
                // 只返還 health check 尚未標為不可用的域名；全部不可用則回退到順序下一個
                for (offset in 0 until domains.size) {
                    val candidate = domains[(cycleStart + offset) % domains.size]
                    // A candidate is taken only if it differs from the current domain and the
                    // checker has not marked it unavailable.
                    if (candidate != currentDomain && !healthChecker.isKnownUnavailable(candidate)) {
                        Logger.log("getNextDomain: 跳過 $offset 個已知不可用域名，選中: $candidate")
                        return candidate
                    }
                }
                Logger.log("getNextDomain: 所有域名均為不可用狀態，回退到順序下一個")
                // Reached when every other domain is marked unavailable; with a one-item list this
                // returns the current domain itself.
                return domains[(if (currentIndex == -1) 0 else currentIndex + 1) % domains.size]
            }
            return null
        }
    }

    // 同步版本
    fun switchToNextDomainBlocking(): String? = runBlocking { switchToNextDomain() }

    // coroutine 版本
    suspend fun switchToNextDomain(): String? {
        // Returns null when the list is empty or the index is out of range.
        val currentDomain = getCurrentDomain()
        if (currentDomain == null) return null

        // 手動切換時，標記當前域名為不可用，讓後續選擇時跳過
        Logger.log("🔄 手動切換域名，標記當前域名為不可用: $currentDomain")
        // Marking the current domain first keeps both getBestValidDomain and getNextDomain from
        // choosing it again.
        healthChecker.updateAvailability(currentDomain, false,
            "用戶手動切換，標記原域名不可用")

        // The checker's best result takes priority over list order; the sequential search is only
        // used when there is no best or it equals the current one.
        val bestDomain = healthChecker.getBestValidDomain()
        if (bestDomain != null && bestDomain != currentDomain) {
            Logger.log("手動切換使用緩存最佳有效域名: $currentDomain -> $bestDomain")
            switchToDomain(bestDomain)
            return bestDomain
        }

        // bestDomain 為 null 時，由 getNextDomain 跳過已知不可用域名
        val nextDomain = getNextDomain(currentDomain)
        // If the only choice is the current domain, it is returned but the index stays as it is.
        return nextDomain?.also { next ->
            if (next != currentDomain) {
                Logger.log("手動順序切換域名: $currentDomain -> $next")
                // switchToDomain looks next up under the lock, and keeps the index if the list
                // has lost it meanwhile.
                switchToDomain(next)
            }
        }
    }

    fun switchToDomain(newDomain: String) {
        synchronized(domains) {
            var idx = domains.indexOf(newDomain)
            // An exact string match is tried first; the host match only runs when that fails.
            if (idx == -1) {
                // 容錯：以 host 進行比較（忽略協議與路徑）
                val reqHost = extractHost(newDomain)
                if (reqHost != null) {
                    idx = domains.indexOfFirst { existing ->
                        val existingHost = extractHost(existing)
                        existingHost != null && existingHost.equals(reqHost, ignoreCase = true)
                    }
                }
            }
            // An unmatched domain leaves the index unchanged, so the old current domain stays in
            // use.
            if (idx != -1) {
                currentDomainIndex = idx
                Logger.log("已切換到域名: ${domains[idx]} (req=$newDomain)")
            } else {
                Logger.log("⚠️ switchToDomain 找不到匹配域名: $newDomain; 現有列表: $domains")
            }
        }
    }

    private fun extractHost(domainOrUrl: String): String? {
        return try {
            val s = domainOrUrl.trim()
            val uri = if (s.contains("://")) Uri.parse(s) else Uri.parse("https://$s")
            uri.host?.lowercase()
        } catch (_: Exception) { null }
    }

    /**
     * One round is: refresh the list, run the full check, clear expired entries, report, then
     * choose a domain if auto switch is on, and wait 300 s before the next round.
     */
    private fun startDomainMonitoring(): Job {
        return scope.launch {
            while (isActive) {
                try {
                    Logger.log("開始執行域名監控流程")
                    updateDomainList() // 更新域名列表
                    healthChecker.performFullCheck() // 執行健康檢查
                    Logger.log("域名健康檢查完成")

                    // 標記第一次完整健檢已完成（用於全域不可用判定）
                    hasCompletedAtLeastOneFullCheck = true

                    // 清理過期的不可用域名緩存
                    healthChecker.cleanExpiredCache()
                    val cacheStatus = healthChecker.getCacheStatus()
                    Logger.log("當前緩存狀態: $cacheStatus")
                    
                    reportHealthCheckResults() // 回報健康檢查結果
                    
                    if (isAutoSwitchEnabled()) {
                        Logger.log("自動切換已啟用，正在檢查最佳有效域名")
                        val currentDomain = getCurrentDomain()
                        val bestDomain = healthChecker.getBestValidDomain()
                        
                        if (bestDomain != null) {
                            if (bestDomain != currentDomain) {
                                Logger.log("""
                                找到更優有效域名，準備切換
                                當前域名: $currentDomain
                                目標域名: $bestDomain
                            """.trimIndent())
                                // The index is moved before the reload, so code that reads
                                // getCurrentDomain during the reload sees the new domain.
                                switchToDomain(bestDomain)
                                try {
                                    // The WebView call has its own try/catch so that a failure
                                    // there does not send the round into the 2 s retry path.
                                    WebViewManager.getInstance().reloadIfDifferentDomain(bestDomain)
                                } catch (e: Exception) {
                                    Logger.log("⚠️ 觸發 WebView 主動切換失敗: ${e.message}")
                                }
                            } else {
                                Logger.log("當前域名 $currentDomain 已是最佳有效選擇")
                            }
                        } else {
                            Logger.log("未找到可用的有效域名")
                            // No valid domain is known, so the all-unavailable error page may be
                            // shown, depending on the checks below.
                            maybeTriggerAllDomainsUnavailableError(currentDomain)
                        }
                    } else {
                        Logger.log("""
                        自動切換未啟用，保持當前域名
                        當前域名: ${getCurrentDomain()}
                        自動切換預設值: true
                    """.trimIndent())
                    }
                    Logger.log("完成域名監控流程，等待 300 秒後重新檢查")
                    delay(300 * 1000L) // 每300秒檢查一次
                } catch (e: Exception) {
                    Logger.log("域名監控流程異常: ${e.message}")
                    delay(2 * 1000L) // 出錯時等待2秒後重試
                    Logger.log("將在 2000ms 後重試")
                }
            }
        }
    }

    /**
     * The error page is shown only when a full round has run, a current domain exists, and the
     * checker has marked it unavailable. All of these must hold.
     */
    private fun maybeTriggerAllDomainsUnavailableError(currentDomain: String?) {
        try {
            // 還沒完成第一次完整健檢，先略過（避免誤判）
            if (!hasCompletedAtLeastOneFullCheck) {
                Logger.log("⏳ 健檢尚未完整跑過一輪，暫不觸發全域錯誤頁")
                return
            }

            // 當前域名為空時無法判定「全局不可用」
            if (currentDomain.isNullOrBlank()) {
                Logger.log("⚠️ currentDomain 為空，跳過全域錯誤頁判定")
                return
            }

            val normalizedCurrent = currentDomain
                .replace("https://", "")
                .replace("http://", "")
                .substringBefore("?")
                .substringBefore("/")

            val isMarkedUnavailable = healthChecker.isKnownUnavailable(normalizedCurrent)
            if (!isMarkedUnavailable) {
                Logger.log("⚠️ 當前域名 $normalizedCurrent 未被標記不可用（可能快取異常），跳過全域錯誤頁")
                return
            }

            val webViewManager = WebViewManager.getInstance()
            // Refreshing the page that is already shown avoids reloading it each round while
            // everything stays down.
            if (webViewManager.isShowingErrorPage()) {
                // 已經在錯誤頁上，只更新 IP/ISP 資訊
                Logger.log("📍 已在全域錯誤頁，只刷新 IP/ISP 區塊")
                webViewManager.refreshErrorPageIpInfo()
            } else {
                // 尚未進入錯誤頁，由 WebViewManager 顯示全域不可用錯誤頁
                Logger.log("🚨 全域不可用 → 轉至增強型錯誤頁（含統計 + 客服 + 重試）")
                webViewManager.showAllDomainsUnavailableError()
            }
        } catch (e: Exception) {
            Logger.log("⚠️ 觸發全域錯誤頁失敗: ${e.message}")
        }
    }

    private fun saveDomainCache(domains: List<String>) {
        sharedPrefs.edit().apply {
            // Joined with commas and split on commas again when loaded, so a domain must not
            // contain one.
            putString(KEY_DOMAIN_CACHE, domains.joinToString(","))
            putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
            apply()
        }
        Logger.log("已更新域名緩存: $domains")
    }

    /**
     * The stored list is read every time but returned only while the timestamp is valid, so a
     * stale cache gives an empty list.
     */
    private fun loadDomainCache(): List<String> {
        val cachedDomains = sharedPrefs.getString(KEY_DOMAIN_CACHE, null)
            ?.split(",")
            ?.filter { it.isNotEmpty() }
        return if (isCacheValid()) {
            cachedDomains ?: emptyList()
        } else {
            emptyList()
        }
    }

    private fun isCacheValid(): Boolean {
        val lastCacheTime = sharedPrefs.getLong(KEY_CACHE_TIMESTAMP, 0)
        // A missing timestamp reads as 0, so the difference is huge and the cache counts as
        // invalid.
        return (System.currentTimeMillis() - lastCacheTime) < CACHE_VALID_DURATION
    }

    /**
     * A non-empty fetch replaces the list and saves it to the cache; an empty fetch or an
     * exception falls back to a valid cache, and with no cache the list stays as it was.
     */
    private suspend fun updateDomainList() {
        Logger.log("開始更新域名列表")

        try {
            val newDomains = apiService.fetchDomains()
            if (newDomains.isNotEmpty()) {
                synchronized(domains) {
                    // 保存當前域名（可能是Bootstrap域名）
                    val currentDomain = getCurrentDomain()
                    Logger.log("當前使用的域名: $currentDomain")
                    
                    saveDomainCache(newDomains)
                    
                    // 更智能的域名匹配：考慮協議差異
                    val currentDomainNormalized = currentDomain?.replace("https://", "")?.replace("http://", "")
                    // Only the scheme is removed here, so a current domain with a path matches
                    // only an entry with the same path.
                    val isCurrentDomainInNewList = currentDomainNormalized != null && 
                        newDomains.any { it.replace("https://", "").replace("http://", "") == currentDomainNormalized }
                    
                    if (currentDomain != null && isCurrentDomainInNewList) {
                        // 當前域名在新列表中匹配（忽略協議差異）
                        val matchedDomain = newDomains.find { 
                            it.replace("https://", "").replace("http://", "") == currentDomainNormalized 
                        }
                        
                        // 找到當前域名在新列表中的索引
                        val newIndex = newDomains.indexOfFirst { 
                            it.replace("https://", "").replace("http://", "") == currentDomainNormalized 
                        }
                        domains.clear()
                        domains.addAll(newDomains)
                        currentDomainIndex = newIndex
                        Logger.log("✅ 當前域名在新列表中（格式匹配），更新索引為: $newIndex (當前: $currentDomain, 匹配: $matchedDomain)")
                    } else if (currentDomain != null) {
                        // 當前域名不在新列表中，將其添加到列表開頭
                        val updatedDomains = mutableListOf(currentDomain).apply {
                            addAll(newDomains)
                        }
                        domains.clear()
                        domains.addAll(updatedDomains)
                        currentDomainIndex = 0
                        Logger.log("⚠️ 當前域名不在新列表中，添加到列表開頭 (當前: $currentDomain, 新列表: $newDomains)")
                    } else {
                        // 沒有當前域名，使用新列表
                        domains.clear()
                        domains.addAll(newDomains)
                        currentDomainIndex = 0
                        Logger.log("沒有使用中的域名，使用新列表第一個域名")
                    }
                }
                // The checker gets the fetched list only, without any current domain added in
                // front.
                healthChecker.updateDomains(newDomains)
            } else {
                Logger.log("API返回空列表，嘗試使用緩存域名")
                val cachedDomains = loadDomainCache()
                if (cachedDomains.isNotEmpty()) {
                    useCachedDomains(cachedDomains)
                    Logger.log("已載入緩存域名: $cachedDomains")
                }
            }
        } catch (e: Exception) {
            Logger.log("獲取域名列表失敗: ${e.message}，嘗試使用緩存域名")
            val cachedDomains = loadDomainCache()
            if (cachedDomains.isNotEmpty()) {
                useCachedDomains(cachedDomains)
                Logger.log("已載入緩存域名: $cachedDomains")
            }
        }
    }

    /**
     * The cached list replaces the domains. As with a fetched list, the current domain stays in
     * use: the index follows it into the cached list, or it is kept in front.
     */
    private fun useCachedDomains(cachedDomains: List<String>) = synchronized(domains) {
        // Example: current x, cache [a, x] gives index 1; cache [a, b] gives [x, a, b] and index
        // 0. With no current domain, indexOf returns -1, which is coerced to 0.
        val currentDomain = getCurrentDomain()
        domains.clear()
        domains.addAll(cachedDomains)
        if (currentDomain != null && currentDomain !in domains) domains.add(0, currentDomain)
        currentDomainIndex = domains.indexOf(currentDomain).coerceAtLeast(0)
    }

    private suspend fun reportHealthCheckResults() {
        try {
            val results = healthChecker.getHealthResults()
            Logger.log("開始回報域名健康狀態")
            // A failed report is only logged, so it never interrupts the monitoring round.
            apiService.reportDomainHealth(results)
            Logger.log("域名健康狀態回報完成")
        } catch (e: Exception) {
            Logger.log("域名健康狀態回報失敗: ${e.message}")
        }
    }

    // 強制更新域名列表的方法
    suspend fun forceUpdateDomainList() {
        Logger.log("🔄 強制更新域名列表")
        updateDomainList()
    }

    /**
     * After this the scope is cancelled for good, and startBackgroundMonitoring will launch
     * nothing new on it.
     */
    fun cleanup() {
        scope.cancel()
        healthChecker.cleanup()
    }

    fun getDomains(): List<String> {
        synchronized(domains) {
            // Returns a copy, so callers can iterate over it while the list is being refilled.
            return domains.toList()
        }
    }
    
    /**
     * Bootstrap 更新域名列表
     */
    fun updateDomainsFromBootstrap(newDomains: List<String>) {
        synchronized(domains) {
            Logger.log("🚀 Bootstrap 更新域名列表: ${newDomains.size} 個域名")
            domains.clear()
            domains.addAll(newDomains)
            // The new list's first entry becomes current, whatever domain was in use before.
            currentDomainIndex = 0  // 重置索引
            
            // 保存到緩存
            saveDomainCache(newDomains)
            
            Logger.log("✅ Bootstrap 域名列表更新完成: $newDomains")
        }
    }
    
    fun getCurrentDomainIndex(): Int {
        return currentDomainIndex
    }
    
    fun setCurrentDomainIndex(index: Int) {
        synchronized(domains) {
            // An out-of-range index is silently ignored.
            if (index >= 0 && index < domains.size) {
                currentDomainIndex = index
                Logger.log("手動設置域名索引為: $index, 域名: ${domains[index]}")
            }
        }
    }

    /**
     * 從 domains.json 取得 tenantCode
     */
    fun getTenantCode(): String {
        // Returns an empty string when the asset is missing, the JSON will not parse, or
        // tenantCode is absent.
        return try {
            val inputStream = context.assets.open("domains.json")
            val jsonString = inputStream.bufferedReader().use { it.readText() }
            val jsonObject = JSONObject(jsonString)
            jsonObject.optString("tenantCode", "")
        } catch (e: Exception) {
            Logger.log("⚠️ 無法從 domains.json 讀取租戶代碼: ${e.message}")
            ""
        }
    }

   
}
