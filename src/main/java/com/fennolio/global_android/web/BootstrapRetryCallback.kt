/*
 * Handles a domain reported reachable by a bootstrap recheck, moving the WebView from the current
 * domain onto it.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BootstrapRetryCallback(
    private val handler: WebViewErrorHandler,
    private val currentDomain: String,
    private val manager: DomainManager
) : (String) -> Unit {

    override fun invoke(domain: String) {
        Logger.log("✅ Bootstrap 重新檢測找到可用域名: $domain")
        handler.scope.launch(Dispatchers.Main) {
            handler.showToast("已找到可用线路")
            // Copied before loadUrl so the session cookie is already in place when the new
            // domain's page loads.
            handler.copySessionCookie(currentDomain, domain)
            handler.webViewManager.loadUrl(domain)
            manager.switchToDomain(domain)
        }
    }

}
