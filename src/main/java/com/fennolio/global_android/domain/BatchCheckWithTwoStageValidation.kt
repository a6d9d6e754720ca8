/*
 * Picks the first working domain from a list in two stages. First, domains are HTTP-checked
 * concurrently in chunks of at most 20 via checkDomainHttp. The loop stops after the first chunk
 * that yields any domain with an available, valid-content response, and the domains after that
 * chunk are handed to checkRemainingInBackground in a detached IO coroutine. Next, the passing
 * domains get webViewPreCheck one at a time, and each outcome is recorded through
 * updateAvailabilityDetailed. The first domain that succeeds without a redirect is returned; null
 * comes back when none does or an exception is caught.
 */
package com.fennolio.global_android.domain

import android.content.Context
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 兩階段批次檢測：先分批HTTP檢查，再對HTTP通過的域名循序WebView預檢，回傳第一個有效域名
 */
suspend fun DomainHealthChecker.batchCheckWithTwoStageValidation(
    domains: List<String>,
    progressCallback: ((String, Int, Int, String) -> Unit)?,
    context: Context,
    batchSize: Int,
    timeoutPerDomain: Int): String? = coroutineScope {
    Logger.log("🚀 開始兩階段批次檢測，域名數量: ${domains.size}")

    val splashCheckStartTime = System.currentTimeMillis()

    try {
        // 第一階段：輕量HTTP連通性檢測（分批處理）
        val httpBatchSize = minOf(20, domains.size)
        Logger.log("📡 第一階段 - 輕量級HTTP連通性檢查（批次大小: $httpBatchSize, 超時800ms）")

        val httpResults = mutableMapOf<String, DomainHealthChecker.DomainCheckResult>()
        val validDomains = mutableListOf<String>()

        // 分批處理HTTP檢測
        val batches = domains.chunked(httpBatchSize)

        for ((batchIndex, batch) in batches.withIndex()) {
            Logger.log("📋 HTTP檢查批次 ${batchIndex + 1}/${batches.size}: ${batch.joinToString(", ")}")

            // Reports how many domains earlier batches covered, so the second batch of 20 starts
            // at 20.
            progressCallback?.invoke("HTTP", batchIndex * httpBatchSize, domains.size, "批次 ${batchIndex + 1}/${batches.size}")

            // 並發檢測當前批次
            val deferredResults = batch.map { domain ->
                async {
                    // Each async is a child of coroutineScope, and awaitAll finishes one batch
                    // before the next starts, so batches never overlap.
                    domain to checkDomainHttp(domain)
                }
            }

            // 等待當前批次結果
            val batchResults = deferredResults.awaitAll()

            // 處理當前批次結果
            for ((domain, result) in batchResults) {
                httpResults[domain] = result

                if (result.isAvailable && result.hasValidContent) {
                    validDomains.add(domain)
                    Logger.log("✅ 發現HTTP通過域名: $domain")
                }
            }

            // 更新進度
            val checkedCount = minOf((batchIndex + 1) * httpBatchSize, domains.size)
            progressCallback?.invoke("HTTP", checkedCount, domains.size, "已檢查 $checkedCount/${domains.size}")

            // 找到有效域名就立即開始第二階段
            if (validDomains.size >= 1) {
                Logger.log("🎯 已有${validDomains.size}個HTTP通過域名，立即開始WebView預檢（剩餘批次轉為背景）")

                // With 45 domains and a pass in batch index 1, drop(40) leaves 5 domains for the
                // background.
                val remainingDomains = domains.drop((batchIndex + 1) * httpBatchSize)

                if (remainingDomains.isNotEmpty()) {
                    Logger.log("🔄 轉移${remainingDomains.size}個域名到背景檢查")
                    // This scope is not a child of coroutineScope, so the function returns without
                    // waiting for it, and it receives the same httpResults map.
                    CoroutineScope(Dispatchers.IO).launch {
                        checkRemainingInBackground(context, remainingDomains, httpResults, httpBatchSize)
                    }
                }

                break
            }
        }

        val httpEndTime = System.currentTimeMillis()
        val httpTotalTime = httpEndTime - splashCheckStartTime

        Logger.log("✅ HTTP分批檢查完成 (${httpTotalTime}ms):")
        Logger.log("   檢查域名: ${httpResults.size}/${domains.size}")
        Logger.log("   HTTP通過: ${validDomains.size}")
        Logger.log("   通過域名: ${validDomains.joinToString(", ")}")

        // 檢查是否有通過HTTP檢查的域名
        if (validDomains.isEmpty()) {
            Logger.log("❌ 沒有域名通過HTTP檢查")
            // 更新所有域名為不可用
            httpResults.forEach { (domainUrl, result) ->
                updateAvailabilityDetailed(domainUrl, false, (result.responseTime / 1000.0), result.isValidCNAME, "Splash兩階段HTTP失敗")
            }
            null
        } else {
            // 第二階段：WebView預檢（循序測試）
            Logger.log("📱 第二階段 - 對${validDomains.size}個HTTP通過域名進行WebView預檢")

            val webViewStartTime = System.currentTimeMillis()
            val webViewCheckedDomains = mutableSetOf<String>()

            for ((webViewIndex, domain) in validDomains.withIndex()) {
                Logger.log("📱 WebView預檢: $domain")
                progressCallback?.invoke("WebView", webViewIndex, validDomains.size, "檢查域名: $domain")

                val preCheckResult = webViewPreCheck(context, domain)
                // The non-null assertion holds because every entry in validDomains was first
                // stored in httpResults during its batch.
                val httpResult = httpResults[domain]!!

                // 更新可用性狀態
                val finalAvailable = httpResult.isAvailable && httpResult.hasValidContent &&
                        preCheckResult.isSuccess && !preCheckResult.isRedirect

                // Averages both times and divides by 1000: 300 and 500 give 800 / 2000 = 0.4.
                updateAvailabilityDetailed(domain, finalAvailable, (httpResult.responseTime + preCheckResult.responseTime) / 2000.0, httpResult.isValidCNAME, "Splash兩階段完整檢測")
                webViewCheckedDomains.add(domain)

                progressCallback?.invoke("WebView", webViewIndex + 1, validDomains.size, if (preCheckResult.isSuccess && !preCheckResult.isRedirect) "✅ $domain" else "❌ $domain")

                if (preCheckResult.isSuccess && !preCheckResult.isRedirect) {
                    val webViewEndTime = System.currentTimeMillis()
                    val webViewTotalTime = webViewEndTime - webViewStartTime
                    val totalTime = webViewEndTime - splashCheckStartTime

                    Logger.log("🎯 找到有效域名: $domain")
                    Logger.log("   HTTP分批: ✅ (${httpTotalTime}ms)")
                    Logger.log("   WebView序列: ✅ (${webViewTotalTime}ms)")
                    Logger.log("   總耗時: ${totalTime}ms")
                    Logger.log("   檢查進度: ${httpResults.size}/${domains.size}")

                    // 檢查是否還有未檢查的域名需要背景處理
                    val unprocessedDomains = domains.filter { !httpResults.containsKey(it) }
                    if (unprocessedDomains.isNotEmpty()) {
                        Logger.log("🔄 啟動背景檢測剩餘 ${unprocessedDomains.size} 個域名")
                        CoroutineScope(Dispatchers.IO).launch {
                            checkRemainingInBackground(
                                context,
                                unprocessedDomains,
                                batchSize,
                                timeoutPerDomain,
                            )
                        }
                    }

                    // Returning here leaves any later HTTP-passing domains without a WebView
                    // precheck.
                    return@coroutineScope domain
                } else {
                    Logger.log("❌ WebView預檢失敗: $domain - ${preCheckResult.errorMessage}")
                }
            }

            val allEndTime = System.currentTimeMillis()
            val allTotalTime = allEndTime - splashCheckStartTime

            Logger.log("❌ 所有HTTP通過的域名WebView預檢都失敗，總耗時: ${allTotalTime}ms")
            progressCallback?.invoke("WebView", validDomains.size, validDomains.size, "所有預檢都失敗")
            null
        }
    } catch (e: Exception) {
        val errorTime = System.currentTimeMillis() - splashCheckStartTime
        Logger.log("❌ 兩階段批次檢測異常 (${errorTime}ms): ${e.message}")
        null
    }
}
