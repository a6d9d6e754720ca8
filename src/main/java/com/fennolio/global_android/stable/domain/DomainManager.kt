/*
 * Keeps one process-wide list of API domains and an index naming the one in use, and moves that
 * index as domains are fetched, cached, checked and chosen. initialize builds the single instance
 * from the application context and runs init, which seeds the list from the default domain and a
 * still-valid cache, then starts a loop on an IO coroutine. Every 300 seconds the loop refetches
 * the list, runs the health checker, reports its results and, when auto switch is on, moves to the
 * checker's best domain. The loop and callers on other threads share the list and index, so
 * writers hold the list's own monitor.
 */
package com.fennolio.global_android.stable.domain

import android.content.Context
import android.content.SharedPreferences
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.service.ApiService
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DomainManager private constructor(private val context: Context) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the monitoring loop is
     * launched here, and cleanup cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Ordered domains; every write happens inside synchronized(domains), and getDomains hands out
     * copies.
     */
    private val domains = mutableListOf<String>()
    /**
     * Position in domains of the domain in use; each method that rewrites the list sets it again
     * under the same lock.
     */
    private var currentDomainIndex = 0
    private val apiService = ApiService()
    private val sharedPrefs = context.getSharedPreferences("domain_prefs", Context.MODE_PRIVATE)
    /**
     * getHealthChecker exposes this same checker, so outside callers see the results that
     * validateDomain and the loop read.
     */
    private val healthChecker = DomainHealthChecker()

    companion object {
        private const val KEY_DOMAIN_CACHE = "domain_cache"
        private const val KEY_CACHE_TIMESTAMP = "domain_cache_timestamp"
        // 24 × 60 × 60 × 1000 = 86,400,000 ms; a cache this old or older loads as empty.
        private const val CACHE_VALID_DURATION = 24 * 60 * 60 * 1000L  // 24小時
        
        @Volatile
        private var INSTANCE: DomainManager? = null
        
        @Synchronized
        fun initialize(context: Context) {
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        INSTANCE = DomainManager(context.applicationContext)
                        // init runs inside the lock, so a second initialize call waits for the
                        // seeding and then finds INSTANCE set.
                        INSTANCE?.init()
                    }
                }
            }
        }
        
        fun getInstance(): DomainManager {
            return INSTANCE ?: throw IllegalStateException("DomainManager not initialized")
        }

        fun isInitialized(): Boolean {
            return INSTANCE != null
        }
    }

    private fun init() {
        Logger.log("初始化 DomainManager")
        // Each initialization stores true, replacing any value saved in an earlier run.
        setAutoSwitchEnabled(true)  // 明確設置為 true
        Logger.log("已設置自動切換狀態為: ${isAutoSwitchEnabled()}")
        loadDefaultDomain()
        Logger.log("已載入默認域名: ${domains.firstOrNull()}")
        // 檢查緩存
        val cachedDomains = loadDomainCache()
        // Example: default "a" and cache ["b","a","c"] give ["a","b","c"], so index 0 still names
        // "a"; with no default domain the list is just the cache.
        if (cachedDomains.isNotEmpty()) {
            // 保留當前使用的域名，並將緩存的域名添加到列表中
            val currentDomain = domains.firstOrNull()
            domains.clear()
            currentDomain?.let { domains.add(it) }  // 保留當前域名
            domains.addAll(cachedDomains.filter { it != currentDomain })  // 添加緩存的域名（排除重複的當前域名）
            Logger.log("已添加緩存域名，當前列表: $domains")
        }
        // 開始域名監控
        startDomainMonitoring()
    }

    // 獲取健康檢查器
    fun getHealthChecker(): DomainHealthChecker {
        return healthChecker
    }

    // 獲取自動切換狀態
    fun isAutoSwitchEnabled(): Boolean {
        // A missing key reads as true.
        val enabled = sharedPrefs.getBoolean("auto_switch_enabled", true)
        Logger.log("獲取自動切換設置值: $enabled")
        return enabled
    }

    // 設置自動切換狀態
    fun setAutoSwitchEnabled(enabled: Boolean) {
        Logger.log("設置自動切換狀態為: $enabled")
        sharedPrefs.edit().putBoolean("auto_switch_enabled", enabled).apply()
    }

    // 域名驗證方法
    private suspend fun validateDomain(domain: String): Boolean {
        return try {
            // Uses only results the checker already holds; a check is started only when none is
            // found.
            val result = healthChecker.getHealthResults().find { it.domain == domain }
            // A domain counts as valid only when it resolved, has an IP and has a measured speed.
            val isValid = result?.isResolved == true && 
                         result.resolvedIP != null &&
                         result.speed != null

           result?.let { 
                if (isValid) {
                    Logger.log("""
                        域名驗證成功: $domain
                        IP: ${it.resolvedIP}
                        CNAME: ${it.resolvedCNAME}
                        速度: ${it.speed}s
                    """.trimIndent())
                } else {
                    Logger.log("""
                        域名驗證失敗: $domain
                        解析狀態: ${it.isResolved}
                        IP: ${it.resolvedIP}
                        CNAME: ${it.resolvedCNAME}
                        速度: ${it.speed}
                    """.trimIndent())
                }
            } ?: run {  
                Logger.log("無檢查結果，觸發檢查: $domain")
                healthChecker.performFullCheck()
                // run is inline, so this return leaves validateDomain with false right after
                // starting the full check.
                return false
            }

            isValid
        } catch (e: Exception) {
            Logger.log("域名驗證出錯: $domain, ${e.message}")
            false
        }
    }

    private fun loadDefaultDomain() {
        // 從 AppConfig 獲取預設域名
        val defaultDomain = AppConfig.Domain.getDefaultDomain(context)
        // A null or empty default adds nothing, leaving the list to the cache or the first fetch.
        if (!defaultDomain.isNullOrEmpty()) {
            domains.add(defaultDomain)
            Logger.log("加載默認域名: $defaultDomain")
        }
    }

    fun getCurrentDomain(): String? {
        // The lock keeps the read from meeting a list that updateDomainList is refilling.
        return synchronized(domains) { domains.getOrNull(currentDomainIndex) }?.also {
            Logger.log("獲取當前域名: $it")
        }
    }

    fun getNextDomain(currentDomain: String): String? {
        synchronized(domains) {
            // An empty list is refilled here only if the cache is still valid.
            if (domains.isEmpty()) {
                // 當域名列表為空時,嘗試從緩存加載
                val cachedDomains = loadDomainCache()
                if (cachedDomains.isNotEmpty()) {
                    domains.addAll(cachedDomains)
                }
            }
            
            if (domains.isNotEmpty()) {
                val currentIndex = domains.indexOf(currentDomain)
                // A domain no longer in the list restarts the rotation at the first entry.
                if (currentIndex == -1) {
                    // 當前域名不在列表中,返回第一個域名
                    return domains.firstOrNull()
                }
                // 循環取下一個域名
                val nextIndex = (currentIndex + 1) % domains.size
                // Wraps around: in ["a","b","c"], current "c" has index 2 and (2 + 1) % 3 = 0
                // gives "a".
                return domains[nextIndex]
            }
        }
        return null
    }

    /**
     * runBlocking holds the calling thread until the switch finishes, for callers outside
     * coroutines.
     */
    fun switchToNextDomainBlocking(): String? = runBlocking {
        switchToNextDomain()
    }

    suspend fun switchToNextDomain(): String? {
        // With no current domain there is nothing to rotate from, so null comes back and the index
        // is untouched.
        val currentDomain = getCurrentDomain() ?: return null
        val nextDomain = getNextDomain(currentDomain)
        
        nextDomain?.let {
            // With a single domain the next one equals the current one, so the index is left
            // unchanged. switchToDomain looks it up under the lock, and keeps the index if the
            // list has lost it meanwhile.
            if (it != currentDomain) {
                Logger.log("切換域名: $currentDomain -> $it")
                switchToDomain(it)
            }
        }
        
        // The next domain is returned even when it equals the current one and no switch happened.
        return nextDomain
    }

    fun switchToDomain(newDomain: String) {
        synchronized(domains) {
            val index = domains.indexOf(newDomain)
            // A domain not in the list is ignored, leaving the index as it was.
            if (index != -1) {
                currentDomainIndex = index
                Logger.log("已切換到域名: $newDomain")
            }
        }
    }

    private fun startDomainMonitoring() {
        scope.launch {
            while (isActive) {
                try {
                    Logger.log("開始執行域名監控流程")
                    // The list is refreshed first so the checks below run on the newest domains.
                    updateDomainList()

                    // 執行域名健康檢查，並等待結果
                    healthChecker.performFullCheck()
                    Logger.log("域名健康檢查完成")
                    // 執行域名健康狀態回報，並等待結果
                    reportHealthCheckResults()

                    if (isAutoSwitchEnabled()) {
                        Logger.log("自動切換已啟用，正在檢查最佳域名")
                        val currentDomain = getCurrentDomain()
                        // The checker's list holds only fetched domains; a best domain missing
                        // from domains makes switchToDomain do nothing.
                        val bestDomain = getHealthChecker().getBestDomain()
                        if (bestDomain != null) {
                            if (bestDomain != currentDomain) {
                                Logger.log("""
                                    找到更優域名，準備切換
                                    當前域名: $currentDomain
                                    目標域名: $bestDomain
                                """.trimIndent())
                                switchToDomain(bestDomain)
                            } else {
                                Logger.log("當前域名 $currentDomain 已是最佳選擇")
                            }
                        } else {
                            Logger.log("未找到可用的最佳域名")
                        }
                    } else {
                        Logger.log("""
                            自動切換未啟用，保持當前域名
                            當前域名: ${getCurrentDomain()}
                            自動切換預設值: true
                        """.trimIndent())
                    }

                    Logger.log("完成域名監控流程，等待 300 秒後重新檢查")
                    delay(300_000L)
                    
                } catch (e: Exception) {
                    Logger.log("域名監控流程異常: ${e.message}")
                    // A failed round waits 2 seconds instead of 300 before starting over.
                    delay(2000L)
                    Logger.log("將在 2000ms 後重試")
                }
            }
        }
    }

    private fun saveDomainCache(domains: List<String>) {
        sharedPrefs.edit().apply {
            // Entries are joined with commas, and loadDomainCache splits on the same character.
            putString(KEY_DOMAIN_CACHE, domains.joinToString(","))
            // Writing the time here restarts the 24-hour validity window.
            putLong(KEY_CACHE_TIMESTAMP, System.currentTimeMillis())
            // Inside this block apply() resolves to the editor's own member, so the edits are
            // committed asynchronously.
            apply()
        }
        Logger.log("已更新域名緩存: $domains")
    }
    
    private fun loadDomainCache(): List<String> {
        val cachedData = sharedPrefs.getString(KEY_DOMAIN_CACHE, null)
        // Empty pieces are dropped, so a saved empty list loads as empty.
        return cachedData?.split(",")?.filter { it.isNotEmpty() }
            ?.takeIf { isCacheValid() } ?: emptyList()
    }
    
    private fun isCacheValid(): Boolean {
        val timestamp = sharedPrefs.getLong(KEY_CACHE_TIMESTAMP, 0)
        // A missing timestamp reads as 0, so the stored list counts as expired. Example: saved at
        // T and read at T + 25 h, 25 h is not under 24 h, so the cache is empty.
        return System.currentTimeMillis() - timestamp < CACHE_VALID_DURATION
    }

    private suspend fun updateDomainList() {
        Logger.log("開始更新域名列表")
        try {
            val newDomains = apiService.fetchDomains()
            if (newDomains.isNotEmpty()) {
                synchronized(domains) {
                    // getCurrentDomain takes the same monitor again; JVM monitors are reentrant,
                    // so this does not block.
                    val currentDomain = getCurrentDomain()
                    Logger.log("當前使用的域名: $currentDomain")
                    
                    // 保存到緩存
                    saveDomainCache(newDomains)
                    
                    // Example: current "b" and fetched ["x","b"] give index 1; current "z" and
                    // fetched ["x","y"] give ["z","x","y"] with index 0, so the domain in use
                    // stays the same.
                    if (currentDomain != null && newDomains.contains(currentDomain)) {
                        val newIndex = newDomains.indexOf(currentDomain)
                        domains.clear()
                        domains.addAll(newDomains)
                        currentDomainIndex = newIndex
                        Logger.log("當前域名在新列表中，更新索引為: $newIndex")
                    } else {
                        if (currentDomain != null) {
                            val updatedDomains = mutableListOf(currentDomain).apply {
                                addAll(newDomains)
                            }
                            domains.clear()
                            domains.addAll(updatedDomains)
                            currentDomainIndex = 0
                            Logger.log("當前域名不在新列表中，添加到列表開頭並保持使用")
                        } else {
                            domains.clear()
                            domains.addAll(newDomains)
                            currentDomainIndex = 0
                            Logger.log("沒有使用中的域名，使用新列表第一個域名")
                        }
                    }
                }
                // The checker receives only the fetched list, without a current domain kept in
                // front, and only after the lock is released.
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
            // Network or parsing failures take the same cache path as an empty response.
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
        val currentDomain = getCurrentDomain()
        domains.clear()
        domains.addAll(cachedDomains)
        if (currentDomain != null && currentDomain !in domains) domains.add(0, currentDomain)
        // indexOf(null) is -1, which coerceAtLeast turns into 0. Example: current "y" with cache
        // ["x","y"] gives index 1.
        currentDomainIndex = domains.indexOf(currentDomain).coerceAtLeast(0)
    }

    private suspend fun reportHealthCheckResults() {
        try {
            val healthResults = healthChecker.getHealthResults()
            Logger.log("開始回報域名健康狀態")
            // A failed report is only logged, so the loop still reaches the auto switch step.
            apiService.reportDomainHealth(healthResults)
            Logger.log("域名健康狀態回報完成")
        } catch (e: Exception) {
            Logger.log("域名健康狀態回報失敗: ${e.message}")
        }
    }

    /**
     * Health-checks every domain in the list, then reports each valid one, in list order.
     */
    suspend fun performHealthCheck(onAvailable: (String) -> Unit) {
        val allDomains = getDomains()
        // Hands the checker the whole list, including a domain kept in front that updateDomainList
        // leaves out.
        healthChecker.updateDomains(allDomains)
        healthChecker.performFullCheck()
        // filter is inline, so the suspend validateDomain can run inside it; onAvailable runs only
        // after every domain has been validated.
        allDomains.filter { validateDomain(it) }.forEach(onAvailable)
    }

    suspend fun forceUpdateDomainList() {
        Logger.log("🔄 強制更新域名列表")
        // Runs on the caller's coroutine and refreshes only the list; health checks and switching
        // wait for the loop's next round.
        updateDomainList()
    }

    fun cleanup() {
        // INSTANCE still points at this manager afterward, and nothing here starts the loop again.
        scope.cancel()
        healthChecker.cleanup()
    }

    fun getContext(): Context = context
    
    // 列表管理
    fun getDomains(): List<String> = synchronized(domains) { domains.toList() }
    
    /**
     * 從 Bootstrap 響應更新域名列表
     */
    fun updateDomainsFromBootstrap(newDomains: List<String>) {
        // The checker's domains are not updated here; they change on the next updateDomainList or
        // performHealthCheck.
        synchronized(domains) {
            Logger.log("🚀 Bootstrap 更新域名列表: ${newDomains.size} 個域名")
            // Unlike updateDomainList, the domain in use is not kept: the index returns to the new
            // first entry, and an empty list leaves no current domain.
            domains.clear()
            domains.addAll(newDomains)
            currentDomainIndex = 0  // 重置到第一個域名
            // 保存到緩存並重置有效期
            saveDomainCache(newDomains)
            Logger.log("✅ Bootstrap 域名列表更新完成: ${newDomains}")
        }
    }
    
    // 索引管理
    fun getCurrentDomainIndex(): Int = currentDomainIndex
    fun setCurrentDomainIndex(index: Int) { 
        synchronized(domains) {
            // An out-of-range index is ignored; a valid one is not checked against health results.
            if (index >= 0 && index < domains.size) {
                currentDomainIndex = index
                Logger.log("手動設置域名索引為: $index, 域名: ${domains[index]}")
            }
        }
    }
    
}
