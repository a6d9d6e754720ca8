/*
 * Passes every argument straight to continueBackgroundCheck; its timeout is an Int, not the Long
 * the batch checks take.
 */
package com.fennolio.global_android.domain

import android.content.Context

// 无 effectiveBatchSize (用于背景检测)
suspend fun DomainHealthChecker.runBackgroundCheck(
    context: Context,
    remainingDomains: List<String>,
    batchSize: Int,
    timeoutPerDomain: Int
) {
    continueBackgroundCheck(context, remainingDomains, batchSize, timeoutPerDomain)
}
