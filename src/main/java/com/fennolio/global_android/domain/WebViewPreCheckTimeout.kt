/*
 * Acts as the fallback path that waits the full timeout and then finishes the check as failed. It
 * resumes the shared continuation only if no other path has set hasResumed first. responseTime
 * reports the configured timeout, not a measured time.
 */
package com.fennolio.global_android.domain

import com.fennolio.global_android.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

/** WebView 預檢超時處理 */
internal suspend fun webViewPreCheckTimeout(
    timeout: Long,
    hasResumed: AtomicBoolean,
    continuation: CancellableContinuation<DomainHealthChecker.WebViewPreCheckResult>,
    domain: String
) {
    // delay is cancellable, so timeoutJob.cancel() from another path ends this function here
    // without resuming.
    delay(timeout)
    if (!hasResumed.get() && continuation.isActive) {
        hasResumed.set(true)
        Logger.log("📱 WebView預檢超時: $domain")
        continuation.resume(
            DomainHealthChecker.WebViewPreCheckResult(
                domain = domain,
                isSuccess = false,
                statusCode = null,
                hasErrorPage = false,
                responseTime = timeout,
                hasHiltScript = false,
                error = "預檢超時"
            )
        )
    }
}
