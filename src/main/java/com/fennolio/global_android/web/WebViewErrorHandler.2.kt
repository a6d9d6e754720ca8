package com.fennolio.global_android.web

import android.content.Context
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.domain.DomainDetectionHelper
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebViewErrorHandler(
    private val webViewManager: WebViewManager,
    private val scope: CoroutineScope,
    private val apiErrorThreshold: Int, // API 錯誤閾值，達到此數量觸發域名切換
    private val apiErrorResetTime: Long // API 錯誤重置時間 (毫秒)
) {

    // API 錯誤追蹤機制
    private val apiErrorMap = ConcurrentHashMap<String, ApiErrorRecord>()

    // API 錯誤記錄
    private data class ApiErrorRecord(
        var consecutiveErrors: Int = 0,
        var lastErrorTime: Long = 0,
        var lastUrl: String = ""
    )

    /**
     * 錯誤類型封裝
     */
    sealed class ErrorType {
        object SSL : ErrorType()
        object Timeout : ErrorType()
        object HostNotFound : ErrorType()
        object ConnectionRefused : ErrorType()
        object WebContentNotAvailable : ErrorType()
        object SecurityError : ErrorType()
        object DnsError : ErrorType()
    }
    private fun getContext(): Context? {
        return webViewManager.getContext()
    }

    /**
     * 執行域名檢查（含 Bootstrap 降級策略）
     */
    private suspend fun performDomainCheck() {
        // Toasts and WebView loads run on the main thread, so the whole check runs there.
        withContext(Dispatchers.Main) {
            try {
                showToast("检测到当前线路不稳定")
                val domainManager = DomainManager.getInstance()

                // Running inside with() gives a return@with label, so each branch can end early
                // and still stay inside the try and withContext.
                with(this@WebViewErrorHandler) {
                    // 取得當前失敗域名
                    val currentFailedDomain = domainManager.getCurrentDomain()
                    Logger.log("🔍 當前失敗域名: $currentFailedDomain")

                    if (currentFailedDomain != null) {
                        // 將當前失敗域名標記為不可用
                        domainManager.healthChecker.updateAvailability(
                            currentFailedDomain,
                            false,
                            "performDomainCheck檢測到域名失敗"
                        )
                        Logger.log("🚨 已標記失敗域名為不可用: $currentFailedDomain")
                    }

                    // 優先使用緩存的有效域名（但要排除失敗域名）
                    val cachedValidDomain = domainManager.healthChecker.getBestValidDomain()
                    // The best cached domain is only used if it differs from the one that just
                    // failed. Otherwise the full detection below runs.
                    if (cachedValidDomain != null && cachedValidDomain != currentFailedDomain) {
                        showToast("已切换最佳线路")

                        // Cookie 遷移
                        copySessionCookie(currentFailedDomain, cachedValidDomain)
                        // The session cookie is copied first, so the load on the new domain
                        // already carries it.
                        webViewManager.loadUrl(cachedValidDomain)
                        domainManager.switchToDomain(cachedValidDomain)

                        Logger.log("performDomainCheck 使用緩存有效域名: $cachedValidDomain (排除失敗域名: $currentFailedDomain)")
                        return@with // 找到後直接返回，不進行統計型檢測
                    } else if (cachedValidDomain == currentFailedDomain) {
                        Logger.log("⚠️ 最佳域名與失敗域名相同，跳過緩存，開始重新檢測: $cachedValidDomain")
                    } else {
                        Logger.log("📋 無可用緩存，開始統計型檢測")
                    }

                    // 統計型檢測：排除當前失敗域名與已知不可用域名
                    val context = webViewManager.getContext()
                    val allDomains = domainManager.getDomains()
                    val domainsToCheck = allDomains.filter { it != currentFailedDomain && !domainManager.healthChecker.isKnownUnavailable(it) }
                    // The subtraction assumes the current domain is in the list. With 5 domains,
                    // the current one and 1 known unavailable, 3 are checked and 5 - 3 - 1 = 1 is
                    // logged as excluded.
                    val excludedCount = allDomains.size - domainsToCheck.size - 1 // -1 是因為排除了當前失敗域名

                    Logger.log("🔍 異常檢測：${allDomains.size}個域名，排除當前+${excludedCount}個已知不可用，剩${domainsToCheck.size}個待檢測")

                    val detectionResult = DomainDetectionHelper.findAvailableDomainWithStats(
                        context!!,
                        domainsToCheck,
                        null
                    ) { progress ->
                        scope.launch(Dispatchers.Main) {
                            Logger.log(progress)
                        }
                    }

                    if (detectionResult.bestDomain == null) {
                        // 嘗試 Bootstrap 降級策略
                        Logger.log("❌ 所有域名檢查完畢，沒有找到可用域名，嘗試 Bootstrap 降級策略")

                        val fallbackSuccess = triggerBootstrapFallback()

                        if (fallbackSuccess) {
                            // Bootstrap 成功，重新檢測
                            Logger.log("✅ Bootstrap 獲取域名列表成功，使用原有流程重新檢測...")

                            // After the bootstrap, the whole refreshed list is checked, and the
                            // failed domain is not filtered out.
                            val bootstrapDomains = domainManager.getDomains()
                            Logger.log("📋 Bootstrap 後域名列表: ${bootstrapDomains.size} 個域名")

                            val bootstrapResult = DomainDetectionHelper.findAvailableDomainWithStats(
                                context!!,
                                bootstrapDomains,
                                null
                            ) { progress ->
                                scope.launch(Dispatchers.Main) {
                                    Logger.log(progress)
                                }
                            }

                            if (bootstrapResult.bestDomain != null) {
                                // Bootstrap 域名檢測成功
                                return@with
                            }

                            Logger.log("❌ Bootstrap 域名也全部檢測失敗")
                            showToast("暂无可用线路")
                            showEnhancedErrorPage(bootstrapResult)
                            return@with
                        } else {
                            // Bootstrap 失敗，顯示錯誤頁
                            showToast("暂无可用线路")
                            showEnhancedErrorPage(detectionResult)
                            return@with
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception during the check ends in the generic error page with its message.
                Logger.log("域名檢查失敗: ${e.message}")
                showErrorPage(false, "检查线路失败: ${e.message}")
            }
        }
    }

    /**
     * 觸發 Bootstrap 降級策略（掛起函數）
     */
    private suspend fun triggerBootstrapFallback(): Boolean {
        // This keeps bootstrapFallback off the main thread while performDomainCheck waits for its
        // result.
        return withContext(Dispatchers.IO) {
            bootstrapFallback()
        }
    }

    /**
     * 記錄API錯誤並觸發相應操作
     * @param url API請求URL
     * @param domain 當前域名
     * @param errorType 錯誤類型 (用於決定是否觸發切換)
     */
    private fun handleApiError(url: String, domain: String, errorType: ErrorType) {
        val currentTime = System.currentTimeMillis()

        // 獲取或創建該域名的錯誤記錄
        var record = apiErrorMap[domain]
        if (record == null) {
            record = ApiErrorRecord()
            apiErrorMap[domain] = record
        }

        // 重置計數器如果超過重置時間
        if (currentTime - record.lastErrorTime > apiErrorResetTime) {
            record.consecutiveErrors = 1
            Logger.log("""
                重置API錯誤計數:
                域名: $domain
                原因: 超過重置時間 ${apiErrorResetTime}ms
            """.trimIndent())
        } else {
            record.consecutiveErrors++
        }

        // 更新記錄
        record.lastErrorTime = currentTime
        record.lastUrl = url

        // 輸出詳細診斷信息
        Logger.log("""
            API錯誤統計 (${domain}):
            連續錯誤: ${record.consecutiveErrors}/${apiErrorThreshold}
            最近URL: ${record.lastUrl}
            間隔時間: ${currentTime - record.lastErrorTime}ms
        """.trimIndent())

        // 根據錯誤類型決定處理策略
        when (errorType) {
            is ErrorType.ConnectionRefused, is ErrorType.HostNotFound, is ErrorType.DnsError -> {
                // DNS屏蔽或連接拒絕等明確的連接錯誤，立即觸發域名切換
                Logger.log("🚨 檢測到DNS屏蔽錯誤 ($errorType)，立即觸發域名切換: $domain")
                DomainManager.getInstance().healthChecker.updateAvailability(
                    domain,
                    false,
                    "DNS屏蔽錯誤: $errorType"
                )

                // 檢查是否為 API_URL 情況
                val allDomains = DomainManager.getInstance().getDomains()
                // The backup path is used when the list is empty or holds only the configured API
                // base URL.
                val useBackup = allDomains.isEmpty() || (allDomains.size == 1 && allDomains.first() == AppConfig.Network.API_BASE_URL)

                handleDomainError(useBackup, "DNS屏蔽錯誤")
                apiErrorMap.remove(domain)
                return
            }
            else -> {
                // 其他錯誤類型，使用原有的閾值邏輯
                // 當達到特定錯誤次數，開始預先檢查域名可用性
                if (record.consecutiveErrors == 3) {
                    scope.launch(Dispatchers.IO) {
                        Logger.log("開始預先檢查域名可用性")
                        val domainManager = DomainManager.getInstance()
                        domainManager.getDomains().forEach { domain ->
                            val isAvailable = checkDomainAvailability(domain)
                            domainManager.healthChecker.updateAvailability(
                                domain,
                                isAvailable,
                                "WebViewErrorHandler.recordAPIError.預檢"
                            )
                        }
                    }
                }
                // 觸發域名切換
                if (record.consecutiveErrors >= apiErrorThreshold) {
                    Logger.log("觸發域名切換: $domain (連續錯誤達到閾值)")
                    DomainManager.getInstance().healthChecker.updateAvailability(
                        domain,
                        false,
                        "API連續錯誤達到閾值: ${record.consecutiveErrors}"
                    )

                    // 檢查是否為 API_URL 情況
                    val allDomains = DomainManager.getInstance().getDomains()
                    val useBackup = allDomains.isEmpty() || (allDomains.size == 1 && allDomains.first() == AppConfig.Network.API_BASE_URL)

                    handleDomainError(useBackup, "")
                    apiErrorMap.remove(domain)
                }
            }
        }
    }
}
