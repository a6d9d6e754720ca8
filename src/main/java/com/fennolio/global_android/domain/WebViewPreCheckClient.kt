/*
 * Watches one off-screen WebView load and resumes the waiting webViewPreCheck with a single
 * WebViewPreCheckResult. Navigation callbacks only note a cross-host main-frame target, while the
 * first page-finished or main-frame error callback builds the result. finish checks the shared
 * hasResumed flag and the continuation before resuming, cancels the timeout job and destroys the
 * WebView.
 */
package com.fennolio.global_android.domain

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.fennolio.global_android.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job

/**
 * WebView 預檢客戶端: the first page callback ends the pre-check, unless the timeout did first.
 * A main-frame navigation to another host counts as a redirect.
 */
class WebViewPreCheckClient(
    private val domain: String,
    private val hasResumed: AtomicBoolean,
    private val startTime: Long,
    private val timeoutJob: Job,
    private val continuation: CancellableContinuation<DomainHealthChecker.WebViewPreCheckResult>,
    checker: DomainHealthChecker,
    private val timeout: Long
) : WebViewClient() {
    /**
     * Port stripped because the Uri host carries none; matched case-insensitively below.
     */
    private val host = DomainHealthChecker.hostOf(domain).substringBefore(":")
    private var redirectedTo: String? = null

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val target = request?.url
        // Only main-frame navigations count, and a later one overwrites the target recorded
        // earlier.
        if (request?.isForMainFrame == true && target?.host != null && !target.host.equals(host, true)) {
            redirectedTo = target.toString()
        }
        // Returning false lets the WebView still load the target; the redirect is only recorded.
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Logger.log("📱 WebView預檢開始: $url (超時 ${timeout}ms)")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // A finished page counts as success only when no cross-host navigation was seen.
        finish(view, redirectedTo == null, null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Errors of subresources are ignored.
        if (request?.isForMainFrame == true) finish(view, false, error?.description?.toString())
    }

    private fun finish(view: WebView?, success: Boolean, error: String?) {
        // Returns without resuming when an earlier callback or the timeout has already ended the
        // check.
        if (hasResumed.get() || !continuation.isActive) return
        hasResumed.set(true)
        // Cancelling the timeout job lets the enclosing withContext in webViewPreCheck return.
        timeoutJob.cancel()
        view?.stopLoading()
        view?.destroy()
        val result = DomainHealthChecker.WebViewPreCheckResult(
            domain = domain,
            isSuccess = success,
            statusCode = null,
            hasErrorPage = error != null,
            responseTime = System.currentTimeMillis() - startTime,
            hasHiltScript = false,
            error = error ?: redirectedTo?.let { "重定向到 $it" },
            isRedirect = redirectedTo != null
        )
        continuation.resume(result)
    }
}
