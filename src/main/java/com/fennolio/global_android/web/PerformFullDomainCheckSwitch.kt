/*
 * Switches to the construction-time domain: toast, cookie copy, page load, DomainManager switch,
 * all directly on the caller's thread with no coroutine launched.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager

class PerformFullDomainCheckSwitch(
    private val handler: WebViewErrorHandler,
    private val currentDomain: String?,
    private val domain: String,
    private val manager: DomainManager
) {
    fun invoke() {
        handler.showToast("已找到可用线路")
        handler.copySessionCookie(currentDomain, domain)
        handler.webViewManager.loadUrl(domain)
        manager.switchToDomain(domain)
    }
}
