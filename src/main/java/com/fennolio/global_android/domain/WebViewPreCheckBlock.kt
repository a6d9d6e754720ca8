/*
 * Probes a domain by creating a throwaway WebView, configuring it, attaching a
 * WebViewPreCheckClient and loading the domain over HTTPS. The client is given the same hasResumed
 * flag, continuation, timeout job and start time, so it can report the load outcome itself.
 * Failures while building the WebView or calling loadUrl end here instead, with a failed result
 * after cleanup.
 */
package com.fennolio.global_android.domain

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import com.fennolio.global_android.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

/** WebView 預檢內部函數 */
internal suspend fun webViewPreCheckBlock(
    context: Context,
    domain: String,
    hasResumed: AtomicBoolean,
    continuation: CancellableContinuation<DomainHealthChecker.WebViewPreCheckResult>,
    timeoutJob: Job,
    startTime: Long,
    checker: DomainHealthChecker,
    timeout: Long
) {
    // 創建 WebView
    var webView: WebView? = null
    // Holds a failure from either the setup step or the loadUrl step, so one error block below
    // handles both.
    var initError: Exception? = null

    try {
        webView = WebView(context)

        // 配置 WebView 設定
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // With LOAD_NO_CACHE each probe fetches from the network rather than reusing a cached
            // page.
            cacheMode = WebSettings.LOAD_NO_CACHE
            userAgentString = "Mozilla/5.0 (Android 10; Mobile; rv:91.0) Gecko/91.0 Firefox/91.0"
        }

        // 設置 WebViewClient
        webView.webViewClient = WebViewPreCheckClient(domain, hasResumed, startTime, timeoutJob, continuation, checker, timeout)
    } catch (e: Exception) {
        initError = e
        webView = null
    }

    // 載入 URL
    if (initError == null) {
        try {
            val url = "https://${domain.replace("https://", "").replace("http://", "")}"
            Logger.log("📱 WebView預檢加載URL: $url")
            webView?.loadUrl(url)
        } catch (e: Exception) {
            initError = e
        }
    }

    // 處理錯誤
    if (initError != null) {
        Logger.log("📱 WebView預檢異常: $domain, ${initError.message}")
        // 清理 WebView
        if (webView != null) {
            try {
                webView.stopLoading()
                webView.destroy()
            } catch (e: Exception) {
                Logger.log("📱 WebView清理失敗: ${e.message}")
            }
        }

        // Skips resuming when the timeout or the client has already completed the continuation, or
        // it was cancelled.
        if (!hasResumed.get() && continuation.isActive) {
            hasResumed.set(true)
            // Cancelling the timer job stops webViewPreCheckTimeout from waking later and
            // reporting a timeout.
            timeoutJob.cancel()
            continuation.resume(
                DomainHealthChecker.WebViewPreCheckResult(
                    domain = domain,
                    isSuccess = false,
                    statusCode = null,
                    hasErrorPage = false,
                    responseTime = System.currentTimeMillis() - startTime,
                    hasHiltScript = false,
                    error = "預檢異常: ${initError?.message}"
                )
            )
        }
    }
}
