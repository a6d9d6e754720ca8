package com.fennolio.global_android.web

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.webkit.JavascriptInterface

import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.domain.DomainDetectionHelper
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WebView 错误处理器
 * 负责处理域名切换逻辑和错误页显示
 */
class WebViewErrorHandler(
    private val webViewManager: WebViewManager,
    private val scope: CoroutineScope
) {
    
    // 標記：防止重複切換（受 switchLock 保護）
    private var isSwitchingDomain = false

    // 切換標記的鎖
    private val switchLock = Any()
    
    // 標記：錯誤頁顯示中
    @Volatile
    private var isShowingErrorPage = false
    
    // 切換時間記錄
    private var lastSwitchTime = 0L
    
    // 冷卻時間（毫秒）
    private val switchCooldownMillis = AppConfig.Domain.SWITCH_COOLDOWN_MILLIS
    
    // 錯誤頁面調試信息（不含域名）
    private val debugInfoPlaceholder = "錯誤追蹤ID: ${System.currentTimeMillis()}-${(Math.random() * 10000).toInt()}-${(Math.random() * 1000).toInt()}]"


    /**
     * 處理域名錯誤
     * @param isInitialLoad 是否為初始加載
     * @param errorMessage 錯誤消息（可選）
     */
    fun handleDomainError(
        isInitialLoad: Boolean = false,
        errorMessage: String? = null
    ) {
        // Taken once, so the cooldown check and switchDomain use the same timestamp.
        val now = System.currentTimeMillis()
        // 获取当前域名
        val currentDomain = DomainManager.getInstance().getCurrentDomain()

            // 檢查冷卻時間
            if (!isInitialLoad && (now - lastSwitchTime) < switchCooldownMillis) {
                // 冷卻中：有可用域名緩存則跳過
                val cachedDomain = DomainManager.getInstance().getHealthChecker().getBestValidDomain()
                // During cooldown, a cached healthy domain means neither a switch nor an error
                // page. This return leaves isSwitchingDomain untouched.
                if (cachedDomain != null) {
                    Logger.log("域名切換冷卻中，但有可用域名緩存，跳過")
                    return
                } else {
                    Logger.log("⚠️ 域名切換冷卻中，但無可用域名，顯示錯誤頁面")
                    // With no usable domain during cooldown, the error page is shown on Main with
                    // all counts at 0. totalTested is the number of configured domains.
                    scope.launch(Dispatchers.Main) {
                        val targetContext = webViewManager.context
                        // 构建 DomainDetectionResult 用于错误页
                        val fallbackResult = DomainDetectionHelper.DomainDetectionResult(
                            workingDomain = null,
                            totalTested = DomainManager.getInstance().getDomains().size,
                            successCount = 0,
                            failureCount = 0,
                            cacheHitCount = 0,
                            networkTestCount = 0,
                            failedDomains = emptyList(),
                            totalTime = 0L
                        )
                        showToast("暂无可用线路")
                        showEnhancedErrorPage(fallbackResult)
                    }
                    return
                }
            }

        // 防止並發
        synchronized(switchLock) {
            // The check and the set share one lock, so only one caller can start a switch. A
            // second caller returns at once and is not queued.
            if (isSwitchingDomain) {
                Logger.log("正在進行域名切換，跳過重複切換")
                return
            }
            isSwitchingDomain = true
        }

        // After a successful launch this block never clears isSwitchingDomain. The catch only
        // covers launch itself throwing, and it resets the flag so later errors can still switch.
        try {
            scope.launch(Dispatchers.Main) {
                switchDomain(isInitialLoad, errorMessage, now, currentDomain)
            }
        } catch (e: Exception) {
            synchronized(switchLock) {
                isSwitchingDomain = false
            }
            Logger.log("切換域名失敗: ${e.message}")
            showErrorPage(isInitialLoad, errorMessage)
        }
    }

    /**
     * 複製 Session Cookie（舊域名 → 新域名）
     *
     * @param oldDomain 舊域名（如果為null，則從WebView當前URL獲取）
     * @param newDomain 新域名
     * @return 是否成功複製
     */
    private fun copySessionCookie(oldDomain: String?, newDomain: String): Boolean {
        // Returns false only when CookieManager throws. A missing old domain, the same domain, no
        // cookies, no JSESSIONID or failed verification all return true, so the switch goes on.
        var finalOldDomain = oldDomain
        
        // 如果oldDomain為null或空，從WebView當前URL獲取
        if (finalOldDomain.isNullOrEmpty()) {
            finalOldDomain = webViewManager.getCurrentDomainFromUrl()
            Logger.log("📝 Cookie遷移：從 WebView URL 獲取舊域名: $finalOldDomain")
        }
        
        // 邊界情況檢查
        if (finalOldDomain.isNullOrEmpty()) {
            Logger.log("📝 Cookie遷移：無法獲取舊域名，跳過")
            return true
        }
        
        // 如果兩個域名相同，跳過
        if (finalOldDomain == newDomain) {
            Logger.log("📝 Cookie遷移：域名相同，跳過")
            return true
        }
        
        try {
            val cookieManager = android.webkit.CookieManager.getInstance()
            val oldCookies = cookieManager.getCookie(finalOldDomain)
            
            if (oldCookies.isNullOrEmpty()) {
                Logger.log("📝 Cookie遷移：舊域名沒有 Cookie（未登入狀態），跳過")
                return true // 未登入，返回true
            }
            
            // 提取 JSESSIONID
            val sessionId = oldCookies.split(";")
                .map { it.trim() }
                .find { it.startsWith("JSESSIONID=") }
                ?.substringAfter("JSESSIONID=")
            
            if (sessionId.isNullOrEmpty()) {
                Logger.log("📝 Cookie遷移：未找到 JSESSIONID（未登入狀態），跳過")
                return true
            }
            
            Logger.log("🔄 Cookie遷移：${finalOldDomain} -> ${newDomain}")
            
            // 設置到新域名
            cookieManager.setCookie(newDomain, "JSESSIONID=$sessionId; Path=/")
            // Flush before reading back, so the check sees the stored cookie.
            cookieManager.flush()
            
            // 驗證設置是否成功
            val newCookies = cookieManager.getCookie(newDomain)
            if (newCookies != null && newCookies.contains("JSESSIONID=$sessionId")) {
                Logger.log("✅ Cookie遷移成功（已驗證）")
                return true
            } else {
                Logger.log("⚠️ Cookie遷移：設置後驗證失敗")
                return true // 仍然返回true，繼續流程
            }
        } catch (e: Exception) {
            Logger.log("❌ Cookie遷移異常: ${e.message}")
            return false
        }
    }

    /**
     * 處理初始加載錯誤
     * @return true 表示已處理，null 表示需要顯示錯誤頁
     */
    private suspend fun handleInitialLoad(): Boolean? {
        // With no context this returns null, and the caller falls back to the error page.
        val targetContext = context ?: return null

        val defaultDomain = AppConfig.Domain.getDefaultDomain(targetContext)
        
        Logger.log("初始載入異常，嘗試預設域名: $defaultDomain")

        // 测试默认域名是否可用
        val isAvailable = checkDomainAvailability(defaultDomain)
        if (isAvailable) {
            showToast("正在重新连接")
            // 遷移 Session Cookie 到默認域名
            copySessionCookie(DomainManager.getInstance().getCurrentDomain(), defaultDomain)
            // 重新加载
            webViewManager.loadUrl(defaultDomain)
            return true
        }
        return null
    }

    /**
     * 所有备用域名均不可达时，展示错误页面
     */
    fun showAllDomainsUnavailableError() {
        // If building the result from the health cache throws, the plain error page below is still
        // shown.
        scope.launch(Dispatchers.Main) {
            try {
                val fallbackResult = buildResultFromHealthCache()
                showToast("暂无可用线路")
                showEnhancedErrorPage(fallbackResult)
            } catch (e: Exception) {
                Logger.log("⚠️ showAllDomainsUnavailableError 失敗，改走 showErrorPage: ${e.message}")
                // 兜底：至少显示错误页，避免完全不显示
                showErrorPage(
                    isInitialLoad = false,
                    errorMessage = "所有线路均被屏蔽或劫持，请稍后重试"
                )
            }
        }
    }

    /**
     * 刷新错误页面的IP信息
     */
    fun refreshErrorPageIpInfo() {
        // Without a context there is no refresh at all.
        val targetContext = webViewManager.context ?: return
        scope.launch {
            try {
                refreshErrorPageIpInfoTask(this@WebViewErrorHandler, targetContext)
            } catch (e: Exception) {
                Logger.log("⚠️ 刷新错误页IP信息失败: ${e.message}")
            }
        }
    }

    /**
     * 从健康缓存快速构建 DomainDetectionResult（用于 showEnhancedErrorPage 的参数）
     */
    private fun buildResultFromHealthCache(): DomainDetectionHelper.DomainDetectionResult {
        val dm = DomainManager.getInstance()
        val totalDomains = dm.getDomains().size
        var successCount = 0
        var failCount = 0

        // A cache entry counts as a success only if its text holds "速度: <n>s" with n above 0. "速度:
        // 0.42s" is a success; "速度: 0s" or no speed text counts as a failure.
        for (status in dm.getHealthChecker().getCacheStatus().values) {
            val speedRaw = Regex("速度: ([0-9.]+)s").find(status)?.groupValues?.getOrNull(1)
            val speed = speedRaw?.toDoubleOrNull()
            if (speed != null && speed > 0) successCount++ else failCount++
        }

        // 补齐缺失
        val processed = successCount + failCount
        // Domains with no cache entry count as failures. With 5 domains and 3 entries, 2 are added
        // to failCount. If there are more entries than domains, nothing is subtracted.
        if (processed < totalDomains) failCount += (totalDomains - processed)

        // The success and failure tallies go into cacheHitCount and networkTestCount, while
        // successCount and failureCount stay 0.
        return DomainDetectionHelper.DomainDetectionResult(
            workingDomain = null,
            totalTested = totalDomains,
            successCount = 0,
            failureCount = 0,
            cacheHitCount = successCount,
            networkTestCount = failCount,
            failedDomains = emptyList(),
            totalTime = 0L
        )
    }


    /**
     * 顯示錯誤頁面
     * @param isInitialLoad 是否為初始加載
     * @param errorMessage 错误消息（可选）
     */
    fun showErrorPage(isInitialLoad: Boolean = false, errorMessage: String? = null) {
        Logger.log("isInitialLoad: $isInitialLoad")
        
        // 設置標記
        isShowingErrorPage = true
        
        // 直接停止并杀死JS
        webViewManager.stopAndKillJs()
        
        // 注入 JavaScript 橋接
        webViewManager.context?.let { ctx ->
            webViewManager.addJsInterface(object {
                // JavascriptInterface methods run on a WebView background thread, not the main
                // thread, so the work is posted to the main looper.
                @JavascriptInterface
                fun loadDefaultDomain() {
                    // 切到主线程加载默认域名
                    val targetContext = context ?: return
                    Handler(targetContext.mainLooper).post {
                        scope.launch {
                            loadDefaultDomainAndSwitchTask(this@WebViewErrorHandler)
                        }
                    }
                }
                
                @JavascriptInterface
                fun getSupportList() {
                    // 切到主线程请求客服列表
                    val targetContext = context ?: return
                    Handler(targetContext.mainLooper).post {
                        scope.launch {
                            requestSupportListFromApiTask(targetContext, this@WebViewErrorHandler)
                        }
                    }
                }
                
                @JavascriptInterface
                fun openSupportUrl(url: String, name: String) {
                    // 在主线程打开客服链接
                    val targetContext = context ?: return
                    Handler(targetContext.mainLooper).post {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an
                            // Activity.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            targetContext.startActivity(intent)
                            Logger.log("打開客服連結: $name - $url")
                        } catch (e: Exception) {
                            Logger.log("打開客服連結失敗: ${e.message}")
                            showToast("無法打開客服連結")
                        }
                    }
                }
            }, "android")
            
            // 顯示錯誤頁面
            displayErrorPageWithDebugInfo(isInitialLoad, errorMessage, debugInfoPlaceholder)
            // Starts only after the error page has been handed to displayErrorPageWithDebugInfo.
            scope.launch {
                showErrorPageTask(ctx, this@WebViewErrorHandler)
            }
            
        }
    }
    
}
