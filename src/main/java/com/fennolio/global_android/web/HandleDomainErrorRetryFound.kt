package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 中文註解：重試成功分支（找到可用 domain 的行為）。
 *  - 顯示 Toast、更新 lastSwitchTime、維持 cookie、在主執行緒 loadUrl、並標記成功切換。
 * English:
 *  - Success branch when a domain is found. Show toast, update lastSwitchTime,
 *    keep session cookie, loadUrl on Main, and mark switch success.
 */
class HandleDomainErrorRetryFound(
    private val handler: WebViewErrorHandler,
    private val now: Long,
    private val currentDomain: String?,
    private val manager: DomainManager
) {
    fun invoke(domain: String) {
        Logger.log("✅ Bootstrap 重新檢測找到可用域名: $domain")
        // The UI steps run on Main; the caller's thread only logs.
        handler.scope.launch(Dispatchers.Main) {
            handler.showToast("已找到可用线路")
            // now is the construction time, not the time this block runs.
            handler.lastSwitchTime = now
            handler.copySessionCookie(currentDomain, domain)
            handler.webViewManager.loadUrl(domain)
            // switchToDomain runs last, after the page load has been started.
            manager.switchToDomain(domain)
        }
    }
}
