/*
 * Content-checks one domain, logs the outcome and elapsed time, records availability, and marks
 * the domain checked whether or not it passed; returns the domain only if it is available with
 * valid content.
 */
package com.fennolio.global_android.domain

import android.content.Context
import android.util.Log

// 完整版 (quickCheckWithContent + updateAvailabilityDetailed + checkedDomains.add)
suspend fun DomainHealthChecker.validateAndRecordDomain(
    context: Context,
    domain: String,
    checkedDomains: MutableSet<String>
): String? {
    val startTime = System.currentTimeMillis()
    val contentCheck = quickCheckWithContent(context, domain)
    val elapsed = System.currentTimeMillis() - startTime
    Log.d("DomainHealthChecker", "域名 $domain 檢查完成: 可用=${contentCheck.isAvailable}, 內容有效=${contentCheck.hasValidContent}, 耗時=${elapsed}ms")

    // Response time is divided by 1000.0, so 250 becomes 0.25.
    updateAvailabilityDetailed(domain, contentCheck.isAvailable && contentCheck.hasValidContent, contentCheck.responseTime / 1000.0, contentCheck.isValidCNAME, "批次內容驗證完整版")
    checkedDomains.add(domain)

    return if (contentCheck.isAvailable && contentCheck.hasValidContent) domain else null
}
