/*
 * On an SSL error, marks the failing host unavailable in the domain health checker, then asks it
 * for the best valid domain. If one exists, it becomes the current domain and loads in the given
 * WebView. Otherwise errorHandler receives a generic error. Any exception is logged and swallowed,
 * so the caller never sees a failure.
 */
package com.fennolio.global_android.web

import android.webkit.WebView
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

/**
 * Handle SSL errors (suspected hijack) by marking the failing host unavailable and switching domain.
 */
internal suspend fun WebViewManager.onReceivedSslError(failingHost: String?, webView: WebView) {
    try {
        if (failingHost != null) {
            // Marked before the lookup below, so that lookup sees this host as unavailable.
            DomainManager.getInstance().healthChecker.updateAvailability(
                failingHost, false, "SSL 錯誤（疑似劫持）")
        }
        val bestDomain = DomainManager.getInstance().healthChecker.getBestValidDomain()
        if (bestDomain != null) {
            Logger.log("🌐 SSL 劫持 → 主動切換至: $bestDomain")
            DomainManager.getInstance().switchToDomain(bestDomain)
            webView.loadUrl(bestDomain)
        } else {
            Logger.log("⚠️ SSL 劫持但無可用域名，交由 errorHandler 處理")
            errorHandler.handleError(null, null, "SSL hijack suspected")
        }
    } catch (e: Exception) {
        Logger.log("處理 SSL 劫持失敗: ${e.message}")
    }
}
