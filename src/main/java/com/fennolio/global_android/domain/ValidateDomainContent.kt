/*
 * Runs the same content check and log as validateAndRecordDomain but touches no checked-domain
 * set; availability is recorded as true or false, and the domain is returned only when the check
 * succeeds.
 */
package com.fennolio.global_android.domain

import android.content.Context
import android.util.Log

// quickCheckWithContent + updateAvailabilityDetailed(..., "批次內容驗證")
suspend fun DomainHealthChecker.validateDomainContent(
    context: Context,
    domain: String
): String? {
    val startTime = System.currentTimeMillis()
    val contentCheck = quickCheckWithContent(context, domain)
    val elapsed = System.currentTimeMillis() - startTime
    Log.d("DomainHealthChecker", "域名 $domain 檢查完成: 可用=${contentCheck.isAvailable}, 內容有效=${contentCheck.hasValidContent}, 耗時=${elapsed}ms")

    return if (contentCheck.isAvailable && contentCheck.hasValidContent) {
        updateAvailabilityDetailed(domain, true, contentCheck.responseTime / 1000.0, contentCheck.isValidCNAME, "批次內容驗證")
        domain
    } else {
        // Failure covers both an unavailable domain and an available one with invalid content.
        updateAvailabilityDetailed(domain, false, contentCheck.responseTime / 1000.0, contentCheck.isValidCNAME, "批次內容驗證")
        null
    }
}
