/*
 * Passes the remaining domains, the HTTP result map and the batch size straight to
 * continueBackgroundHttpCheck, with no processing of its own.
 */
package com.fennolio.global_android.domain

import android.content.Context

// 有 effectiveBatchSize (用于背景检测)
suspend fun DomainHealthChecker.runBackgroundHttpCheck(
    context: Context,
    remainingDomains: List<String>,
    httpResults: Map<String, DomainHealthChecker.DomainCheckResult>,
    effectiveBatchSize: Int
) {
    continueBackgroundHttpCheck(context, remainingDomains, httpResults, effectiveBatchSize)
}
