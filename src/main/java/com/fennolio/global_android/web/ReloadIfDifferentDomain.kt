/*
 * Loads normalizedTarget only when the WebView already shows a real page on a different host.
 * Hosts are compared ignoring case, so differences in scheme, port or path alone never trigger a
 * load. The function skips when no URL is loaded, the URL is blank or about:blank, or either host
 * cannot be parsed. targetUrl appears only in log messages.
 */
package com.fennolio.global_android.web

import android.net.Uri
import android.webkit.WebView
import com.fennolio.global_android.util.Logger

/**
 * Anti-hijack: only reload when hosts differ.
 */
internal suspend fun WebViewManager.reloadIfDifferentDomain(web: WebView, normalizedTarget: String, targetUrl: String) {
    val current = web.url ?: run {
        Logger.log("🌐 WebView 尚未載入真實頁面，跳過主動切換，交由啟動流程處理")
        return
    }

    if (current.isBlank() || current == "about:blank") {
        Logger.log("🌐 WebView 尚未載入真實頁面，跳過主動切換，交由啟動流程處理")
        return
    }

    var currentHost: String? = null
    var targetHost: String? = null
    try { currentHost = Uri.parse(current).host } catch (_: Exception) {}
    try { targetHost = Uri.parse(normalizedTarget).host } catch (_: Exception) {}

    // A string without an authority, such as a bare word, yields a null host and ends up here.
    if (currentHost == null || targetHost == null) {
        Logger.log("🌐 解析 host 失敗，跳過主動切換: current=$current, target=$targetUrl (normalized=$normalizedTarget)")
        return
    }

    if (currentHost.equals(targetHost, ignoreCase = true)) {
        Logger.log("🌐 WebView 已在目標 host，跳過主動切換: $currentHost")
        return
    }

    Logger.log("🌐 Anti-hijack 主動切換 WebView: $currentHost -> $targetHost")
    // Calls the receiver's loadUrl rather than loading through web directly.
    loadUrl(normalizedTarget)
}
