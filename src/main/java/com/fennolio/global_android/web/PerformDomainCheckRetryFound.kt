package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 中文註解：Bootstrap 重新檢測後的處理分支（找到可用）。
 *  - 顯示 Toast 成功訊息，複製 Session Cookie，loadUrl，最後由 DomainManager 切換。
 * English:
 *  - Handler for success after the Bootstrap re-check.
 */
class PerformDomainCheckRetryFound(
    private val handler: WebViewErrorHandler,
    private val currentDomain: String?,
    private val manager: DomainManager
) {
    fun invoke(domain: String) {
        Logger.log("✅ Bootstrap 重新檢測找到可用域名: $domain")
        // lastSwitchTime is left unchanged here, unlike HandleDomainErrorRetryFound.
        handler.scope.launch(Dispatchers.Main) {
            handler.showToast("已找到可用线路")
            // Copy the cookie before loading, then let DomainManager switch last.
            handler.copySessionCookie(currentDomain, domain)
            handler.webViewManager.loadUrl(domain)
            manager.switchToDomain(domain)
        }
    }
}
