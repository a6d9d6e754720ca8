/*
 * Private extension on DomainHealthChecker that passes the remaining domains, batch size and
 * per-domain timeout unchanged to continueBackgroundTwoStageCheck.
 */
package com.fennolio.global_android.domain

import android.content.Context

/**
 * 第二階段背景檢查：對剩餘網域繼續進行兩階段檢查
 */
private suspend fun DomainHealthChecker.batchCheckRemainingDomains(
    context: Context,
    remainingDomains: List<String>,
    batchSize: Int,
    timeoutPerDomain: Int
) {
    continueBackgroundTwoStageCheck(context, remainingDomains, batchSize, timeoutPerDomain)
}
