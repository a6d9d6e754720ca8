/*
 * Checks domains batch by batch, running each batch concurrently, and returns the first domain
 * with a valid CNAME and no redirect, or null; every result gathered is logged.
 */
package com.fennolio.global_android.domain

import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// 批次检查（带提前退出）
suspend fun CoroutineScope.batchCheckWithEarlyExit(
    checker: DomainHealthChecker,
    domains: List<String>,
    batchSize: Int,
    timeoutPerDomain: Long
): String? {
    val results = mutableListOf<DomainHealthChecker.CheckResult>()
    Logger.log("检查结果有效")
    
    // chunked needs batchSize above zero; for example, 5 domains with size 2 give batches of 2, 2
    // and 1.
    for (batch in domains.chunked(batchSize)) {
        val deferredResults = batch.map { domain ->
            async {
                checker.quickCheckWithCNAMEDetailed(domain, timeoutPerDomain)
            }
        }
        
        // Awaits the whole batch, so a match still waits for its slowest sibling.
        val batchResults = deferredResults.map { it.await() }
        results.addAll(batchResults)
        
        // 检查结果
        val successDomain = batchResults.firstOrNull { it.isValidCNAME && !it.isRedirect }
        if (successDomain != null) {
            // 找到结果，停止后续检查
            checker.logBatchResults(results)
            return successDomain.domain
        }
    }
    
    // 记录最后的结果
    checker.logBatchResults(results)
    
    return null
}
