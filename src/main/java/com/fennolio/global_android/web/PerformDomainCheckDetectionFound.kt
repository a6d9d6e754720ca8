/*
 * Acts on a domain the check found usable and not hijacked: it logs, then a main-thread coroutine
 * shows a toast, moves the session cookie, loads the domain and switches DomainManager.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 中文註解：找到可用且未劫持域名的行為（檢測成功）。
 *  - 顯示成功 Toast，複製 Session Cookie，loadUrl。
 * English:
 *  - Success branch when detection finds a valid and non-hijacked domain.
 */
class PerformDomainCheckDetectionFound(
    private val handler: WebViewErrorHandler,
    private val currentDomain: String?,
    private val manager: DomainManager
) {
    fun invoke(domain: String) {
        Logger.log("✅ performDomainCheck 找到可用且未劫持域名: $domain")
        // invoke returns before these steps run; lastSwitchTime is never set here.
        handler.scope.launch(Dispatchers.Main) {
            handler.showToast("已找到可用线路")
            handler.copySessionCookie(currentDomain, domain)
            handler.webViewManager.loadUrl(domain)
            manager.switchToDomain(domain)
        }
    }
}
