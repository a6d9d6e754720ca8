/*
 * Runs lightweightHttpCheck on one domain with an 800 ms timeout, turns a thrown exception into an
 * unavailable result with the elapsed time, logs the outcome and returns the domain paired with
 * its result.
 */
package com.fennolio.global_android.domain

import com.fennolio.global_android.util.Logger

/**
 * 🎯 單個網域輕量級快速測試（800ms 超時），並記錄實際耗時
 */
private suspend fun DomainHealthChecker.lightweightCheckWithTiming(
    domain: String
): Pair<String, DomainHealthChecker.DomainCheckResult> {
    val startTime = System.currentTimeMillis()
    val result = try {
        lightweightHttpCheck(domain, 800L)
    } catch (e: Exception) {
        DomainHealthChecker.DomainCheckResult(
            isAvailable = false,
            responseTime = System.currentTimeMillis() - startTime,
            errorMessage = "檢查異常: ${e.message}"
        )
    }
    
    // Measured after the try so that the logged duration covers both the success and the exception
    // path.
    val actualDuration = System.currentTimeMillis() - startTime
    Logger.log("📡 HTTP檢查完成: $domain -> 可用=${result.isAvailable}, 內容有效=${result.hasValidContent} (${actualDuration}ms)")
    
    return Pair(domain, result)
}
