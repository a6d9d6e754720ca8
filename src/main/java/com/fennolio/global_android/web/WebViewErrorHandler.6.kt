package com.fennolio.global_android.web

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.webkit.JavascriptInterface
import com.fennolio.global_android.domain.DomainDetectionHelper
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WebViewErrorHandler(
    // 核心組件
    private val webViewManager: WebViewManager,
    private val scope: CoroutineScope,
    private val debugInfoPlaceholder: String
) {

    // 狀態標記
    @Volatile
    private var isShowingErrorPage = false

    /**
     * 执行完整的域名检查
     */
    private suspend fun performFullDomainCheck() {
        withContext(Dispatchers.Main) {
            try {
                showToast("检测到当前线路不稳定")

                val domainManager = DomainManager.getInstance()

                // Get current domain for logging
                val currentFailedDomain = domainManager.getCurrentDomain()

                // Get the current domain list - ensure it's not empty
                var currentDomains = domainManager.getDomains()
                if (currentDomains.isEmpty()) {
                    Logger.log("域名列表為空，嘗試重新獲取")

                    // Refresh the domain list off the main thread
                    withContext(Dispatchers.IO) {
                        domainManager.refreshDomainList()
                    }

                    // Get the updated list
                    currentDomains = domainManager.getDomains()
                }

                // 統一檢測所有域名，優化機制
                val totalDomains = currentDomains.size
                Logger.log("🔄 手動切換線路：檢測所有域名，使用三階段檢測 ($totalDomains個域名)")
                Logger.log("📋 錯誤畫面策略：包含當前域名重新評估（用戶手動觸發，可能是暫時性問題）")

                // 記錄優化說明
                Logger.log("📋 手動切換優化機制：")
                Logger.log("   - 三階段檢測：HTTP連通性 → CNAME驗證 → WebView內容檢查")
                Logger.log("   - 找到即停：發現第一個有效域名立即切換，避免不必要的檢測")
                Logger.log("   - 批量並發：每批10個域名，防止網絡攻擊行為")

                val context = webViewManager.getContext()
                val detectionResult = DomainDetectionHelper.findAvailableDomainWithStats(
                    context!!,
                    currentDomains,
                    { current, total ->
                        // 進度回調
                        handleDetectionProgress(current, total)
                    },
                    { message ->
                        // 消息回調
                        handleDetectionMessage(
                            message,
                            currentFailedDomain,
                            domainManager
                        )
                    }
                )

                if (detectionResult.bestDomain == null) {
                    Logger.log("❌ 所有域名檢查完畢，沒有找到可用域名，嘗試 Bootstrap 降級策略")

                    // 嘗試 Bootstrap 降級：使用更新後的域名結構重新檢測
                    val bootstrapSuccess = triggerBootstrapFallback()

                    if (bootstrapSuccess) {
                        Logger.log("✅ Bootstrap 獲取域名列表成功，使用原有流程重新檢測...")

                        // 重新獲取更新後的域名列表
                        val updatedDomains = domainManager.getDomains()
                        val retryResult = DomainDetectionHelper.findAvailableDomainWithStats(
                            context!!,
                            updatedDomains,
                            null, // 不需要進度回調
                            { message ->
                                // 應用 Bootstrap 策略的檢測消息處理
                                handleDetectionMessage(
                                    message,
                                    currentFailedDomain,
                                    domainManager,
                                    useCurrentDomainFallback = false,
                                    "Bootstrap"
                                )
                            }
                        )

                        if (retryResult.bestDomain != null) {
                            return@withContext // 成功找到域名，直接返回
                        }

                        Logger.log("❌ Bootstrap 域名也全部檢測失敗，顯示錯誤頁面")
                        showToast("暂无可用线路")
                        showEnhancedErrorPage(retryResult)
                    } else {
                        showToast("暂无可用线路")
                        Logger.log("❌ Bootstrap 降級也失敗，顯示錯誤頁面")
                        showEnhancedErrorPage(detectionResult)
                    }
                }
            } catch (error: Exception) {
                Logger.log("域名检查失败: ${error.message}")
                showErrorPage(isInitialLoad = false, errorMessage = "检查线路失败: ${error.message}")
            }
        }
    }

    /**
     * 顯示增強的錯誤頁面
     */
    private fun showEnhancedErrorPage(result: DomainDetectionHelper.DomainDetectionResult) {
        isShowingErrorPage = true
        webViewManager.stopAndKillJs()

        val context = webViewManager.getContext() ?: return

        // 添加 JavaScript 介面
        webViewManager.addJsInterface(object {
            @JavascriptInterface
            fun loadDefaultDomain() {
                val currentContext = getContext() ?: return
                Handler(currentContext.mainLooper).post {
                    scope.launch {
                        launchDefaultDomainLoad(this@WebViewErrorHandler)
                    }
                }
            }

            @JavascriptInterface
            fun getSupportList() {
                val currentContext = getContext() ?: return
                Handler(currentContext.mainLooper).post {
                    scope.launch {
                        launchSupportListLoad(currentContext, this@WebViewErrorHandler)
                    }
                }
            }

            @JavascriptInterface
            fun openSupportUrl(url: String, name: String) {
                val currentContext = getContext() ?: return
                Handler(currentContext.mainLooper).post {
                    try {
                        val intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        currentContext.startActivity(intent)
                        Logger.log("打開客服連結: $name - $url")
                    } catch (e: Exception) {
                        Logger.log("打開客服連結失敗: ${e.message}")
                        showToast("無法打開客服連結")
                    }
                }
            }
        }, "android")

        // 顯示增強的錯誤頁面
        displayEnhancedErrorPage(result, debugInfoPlaceholder)

        // 啟動錯誤頁面監控
        scope.launch {
            monitorErrorPage(context, this@WebViewErrorHandler)
        }
    }

}
