/*
 * Handles a working domain reported by error detection: after logging, a main-thread coroutine on
 * the handler's scope shows a toast, stamps the switch time, moves the cookie, loads the domain
 * and switches DomainManager.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HandleDomainErrorDetectionFound(
    private val handler: WebViewErrorHandler,
    private val now: Long,
    private val currentDomain: String?,
    private val manager: DomainManager
) {
    fun invoke(domain: String) {
        Logger.log("✅ 自動錯誤恢復找到可用域名: $domain")
        handler.scope.launch(Dispatchers.Main) {
            handler.showToast("已找到可用线路")
            // Uses the timestamp given at construction, not the time this coroutine runs.
            handler.lastSwitchTime = now
            handler.copySessionCookie(currentDomain, domain)
            handler.webViewManager.loadUrl(domain)
            manager.switchToDomain(domain)
        }
    }
}
