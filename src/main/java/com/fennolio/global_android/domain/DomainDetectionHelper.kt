/*
 * Scans a list of domain URLs in batches of ten and returns as soon as one is classified NORMAL.
 * It checks each batch concurrently on the IO dispatcher through DomainManager's health checker,
 * using either backend-API or legacy verification as AppConfig selects. analyzeDomainStatus maps
 * each raw check result to NORMAL, HIJACKED or BLOCKED. After awaitAll, results are walked in list
 * order and counters are updated. The first NORMAL domain updates the availability cache, fires
 * onFoundDomain and ends the scan; otherwise the result carries a null bestDomain and the full
 * counts.
 */
package com.fennolio.global_android.domain

import android.content.Context
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 域名檢測助手
 * 
 * 提供純批次並發的域名檢測功能，專為 Splash 啟動流程優化
 */
object DomainDetectionHelper {
    
    /**
     * Summary of one scan. executionTime is wall-clock milliseconds. Because the scan returns at
     * the first NORMAL domain, normalDomains and availableDomains are always equal and at most 1,
     * and validDomains holds at most one entry.
     */
    data class DomainDetectionResult(
        val bestDomain: String?,
        val totalDomains: Int,
        val availableDomains: Int,
        val normalDomains: Int,
        val hijackedDomains: Int,
        val blockedDomains: Int,
        val validDomains: List<String>,
        val executionTime: Long
    )
    
    /**
     * 高效找到最佳可用域名（批次並發 + 早期退出）
     * 
     * @param context Context
     * @param domains 域名列表
     * @param onProgress 進度回調
     * @param onFoundDomain 找到可用域名時的回調
     * @return 檢測統計結果
     */
    suspend fun findAvailableDomainWithStats(
        context: Context,
        domains: List<String>,
        onProgress: ((Int, Int) -> Unit)? = null,
        onFoundDomain: ((String) -> Unit)? = null
    ): DomainDetectionResult = withContext(Dispatchers.IO) {
        /**
         * Wall-clock start; both the early and final results measure executionTime from here, so
         * it includes the 200 ms pauses between batches.
         */
        val startTime = System.currentTimeMillis()
        val totalCount = domains.size
        
        Logger.log("🔍 開始統計型域名檢測（含內容驗證），共${totalCount}個域名")
        
        // 線程安全的檢測狀態管理
        val processedCount = AtomicInteger(0)
        /**
         * Guards onFoundDomain so it is invoked only on the false-to-true transition.
         */
        val foundBestDomain = AtomicBoolean(false)
        
        // 統計數據收集
        val validDomains = mutableListOf<String>()
        /**
         * These plain counters are modified only in the sequential result loop after awaitAll,
         * never inside the async tasks, so concurrent checks do not write them.
         */
        var availableCount = 0
        var normalCount = 0
        var hijackedCount = 0
        var blockedCount = 0
        
        // 純批次並發檢測域名，每批 10 個
        for (batchStart in domains.indices step 10) {
            // 早期退出檢查：如果已經找到最佳域名，立即停止
            if (foundBestDomain.get()) {
                Logger.log("🎯 已找到可用域名，停止後續批次檢測")
                break
            }
            
            // Batch bounds for 23 domains: batchStart takes 0, 10 and 20, giving [0,10), [10,20)
            // and [20,23).
            val batchEnd = minOf(batchStart + 10, domains.size)
            // subList is a view over domains, so the input list must not be structurally changed
            // while a batch is running.
            val batch = domains.subList(batchStart, batchEnd)
            
            // The batch number is 1-based, so batchStart 20 logs batch 3.
            Logger.log("📋 並發檢測批次 ${batchStart / 10 + 1}: ${batch.size}個域名")
            
            // 創建批次並發任務
            val deferredResults = batch.map { domain ->
                async {
                    val cleanDomain = domain.replace("https://", "").replace("http://", "")
                    // The counter is bumped when a task starts, not when it finishes. Progress
                    // therefore reports domains launched, in whatever order the concurrent tasks
                    // begin. coerceAtMost keeps the value at or below totalCount.
                    val currentProgress = processedCount.incrementAndGet().coerceAtMost(totalCount)
                    
                    // onProgress below runs on an IO worker thread and may be called from several
                    // tasks at once.
                    Logger.log("檢測進度: $currentProgress/$totalCount - 開始檢測: $cleanDomain")
                    
                    // 進度回調支援
                    onProgress?.invoke(currentProgress, totalCount)
                    
                    // 防劫持檢測 - 根據配置使用不同的驗證模式
                    val checkResult = when (AppConfig.Domain.CURRENT_VERIFICATION_MODE) {
                        // The when is an expression with no else, so Kotlin requires every
                        // VerificationMode to have a branch; a new mode needs one here.
                        AppConfig.Domain.VerificationMode.BACKEND_API -> {
                            Logger.log("📱 使用後端 API 驗證（防劫持）: $cleanDomain")
                            // The tenant code is read separately in each task, so a change during
                            // the scan can give domains in one batch different codes.
                            val tenantCode = DomainManager.getInstance().getTenantCode()
                            Logger.log("🔑 tenantCode: ${if (tenantCode.isEmpty()) "未設置" else tenantCode}")
                            // Each backend check is capped at 5 s, so a stalled batch takes
                            // roughly that long before awaitAll returns.
                            DomainManager.getInstance().healthChecker.verifyDomainWithBackendApi(
                                domain = cleanDomain,
                                tenantCode = tenantCode,
                                timeoutMillis = 5000L
                            )
                        }
                        AppConfig.Domain.VerificationMode.LEGACY -> {
                            Logger.log("📱 使用傳統三階段驗證: $cleanDomain")
                            // The legacy path needs the Context that was passed in; the backend
                            // path does not use it.
                            DomainManager.getInstance().healthChecker.dualVerificationCheck(context, cleanDomain)
                        }
                    }
                    
                    // 統一的域名狀態分析（合併重複邏輯）
                    val domainStatus = analyzeDomainStatus(cleanDomain, checkResult)
                    // Logs the classification beside the raw response time and content flag to
                    // show which analyzeDomainStatus branch fired.
                    Logger.log("域名檢測結果: $cleanDomain -> ${domainStatus.status} (響應時間: ${checkResult.responseTime}ms, 內容有效: ${checkResult.hasValidContent})")
                    
                    // 返回包含原始檢測結果的 Triple
                    Triple(cleanDomain, domainStatus, checkResult)
                }
            }
            
            // 等待批次中所有任務完成並處理結果
            val batchResults = deferredResults.awaitAll()
            
            // 處理批次結果（包含統計計數和保存有效域名）
            for ((cleanDomain, domainStatus, httpResult) in batchResults) {
                // 統計域名類型並提供詳細說明
                val logCategory = when (domainStatus.status) {
                    // Only this label affects logging; counting happens in the when that follows.
                    DomainStatus.NORMAL -> "正常域名"
                    DomainStatus.HIJACKED -> {
                        // HIJACKED covers both redirect and content cases, and the log label
                        // separates them by the raw isRedirect flag.
                        if (httpResult.isRedirect) "劫持域名(重定向)" else "劫持域名(內容無效)"
                    }
                    DomainStatus.BLOCKED -> "屏蔽域名"
                }
                Logger.log("📊 統計分類: $cleanDomain -> $logCategory (響應時間: ${httpResult.responseTime}ms, 重定向: ${httpResult.isRedirect})")
                
                // Results are handled in list order, so the winner is the first NORMAL domain in
                // the batch's order, not the first check to finish.
                when (domainStatus.status) {
                    DomainStatus.NORMAL -> {
                        normalCount++
                        availableCount++
                        validDomains.add(cleanDomain)
                        
                        Logger.log("🎯 找到第一個有效域名: $cleanDomain")
                        
                        // 更新域名可用性緩存
                        DomainManager.getInstance().healthChecker.updateAvailabilityDetailed(
                            domain = cleanDomain,
                            isAvailable = true,
                            responseTime = httpResult.responseTime / 1000.0,  // 轉換為秒
                            cnameValidated = true,
                            notes = "Splash檢測"
                        )
                        Logger.log("✅ 已更新域名緩存: $cleanDomain, 可用=true, CNAME有效=true")
                        
                        // compareAndSet fires the callback only on the false-to-true transition of
                        // the flag.
                        if (foundBestDomain.compareAndSet(false, true)) {
                            onFoundDomain?.invoke(cleanDomain)
                        }
                        
                        // 返回早期結果
                        val executionTime = System.currentTimeMillis() - startTime
                        // Counts cover earlier batches plus entries before this one in the current
                        // batch. Later entries in the same batch were already checked but are not
                        // counted.
                        val earlyResult = DomainDetectionResult(
                            bestDomain = cleanDomain,
                            totalDomains = totalCount,
                            availableDomains = availableCount,
                            normalDomains = normalCount,
                            hijackedDomains = hijackedCount,
                            blockedDomains = blockedCount,
                            validDomains = validDomains,
                            executionTime = executionTime
                        )
                        
                        // Dividing by totalCount cannot hit zero here, because reaching this
                        // branch needs at least one domain. processedCount includes the whole
                        // launched batch.
                        Logger.log("""
                            🎯 早期退出 - 找到可用域名:
                            域名: $cleanDomain
                            檢測進度: ${processedCount.get()}/$totalCount (${processedCount.get() * 100 / totalCount}%)
                            正常域名: $normalCount
                            劫持域名: $hijackedCount (包括重定向)
                            屏蔽域名: $blockedCount
                            總用時: ${executionTime}ms
                        """.trimIndent())
                        
                        // Returns from the withContext block, skipping the rest of this batch's
                        // results, all later batches and the inter-batch delay.
                        return@withContext earlyResult
                    }
                    DomainStatus.HIJACKED -> {
                        // A HIJACKED domain is only counted; it never becomes bestDomain.
                        hijackedCount++
                        if (httpResult.isRedirect) {
                            Logger.log("🔄 劫持統計: $cleanDomain -> 重定向劫持 (${httpResult.finalUrl})")
                        } else {
                            Logger.log("⚠️ 劫持統計: $cleanDomain -> 內容劫持 (狀態碼: ${httpResult.statusCode})")
                        }
                    }
                    // BLOCKED comes from a status code of 0 or an HTTP error, both decided in
                    // analyzeDomainStatus.
                    DomainStatus.BLOCKED -> {
                        blockedCount++
                        Logger.log("❌ 屏蔽統計: $cleanDomain -> 無法連接 (${httpResult.errorMessage})")
                    }
                }
            }
            
            // 批次間延遲
            delay(200L)
        }
        
        /**
         * This path is reached only when every batch ran without a NORMAL result.
         */
        val finalExecutionTime = System.currentTimeMillis() - startTime
        
        /**
         * On this path normalCount and availableCount are 0 and validDomains is empty, since any
         * NORMAL result returns early.
         */
        val result = DomainDetectionResult(
            bestDomain = null, // 沒有找到可用域名
            totalDomains = totalCount,
            availableDomains = availableCount,
            normalDomains = normalCount,
            hijackedDomains = hijackedCount,
            blockedDomains = blockedCount,
            validDomains = validDomains,
            executionTime = finalExecutionTime
        )
        
        Logger.log("📊 ===== 詳細統計分析 =====")
        Logger.log("🔍 重新分析已檢測域名的分類分布...")
        
        /**
         * max(totalCount, 1) avoids division by zero for an empty list. Percentages use integer
         * division, e.g. 3 hijacked of 12 gives 25.
         */
        val finalLogs = """
            ❌ 沒有找到可用域名，最終統計:
            總域名: $totalCount
            正常域名: $normalCount (${normalCount * 100 / max(totalCount, 1)}%)
            劫持域名: $hijackedCount (${hijackedCount * 100 / max(totalCount, 1)}%)
            屏蔽域名: $blockedCount (${blockedCount * 100 / max(totalCount, 1)}%)
            已檢測: ${processedCount.get()}/$totalCount (${processedCount.get() * 100 / max(totalCount, 1)}%)
            總用時: ${finalExecutionTime}ms
            平均檢測時間: ${if (processedCount.get() > 0) finalExecutionTime / processedCount.get() else 0L}ms/域名
            
            📊 檢測效率分析:
            - 批量並發優化生效 ✅
            - 早期退出機制: ${if (processedCount.get() < totalCount) "已觸發" else "未觸發"}
            - 檢測覆蓋率: ${(processedCount.get() * 100) / max(totalCount, 1)}%
        """.trimIndent()
                
        Logger.log(finalLogs)
        Logger.log("📊 ========================")
        
        /**
         * Returned as the value of the withContext block, so it reaches the caller after switching
         * back from the IO dispatcher.
         */
        result
    }
    
    /**
     * 統一的域名狀態分析（消除重複邏輯）
     */
    private fun analyzeDomainStatus(domain: String, result: DomainHealthChecker.DomainCheckResult): DomainCheckStatus {
        // Branch order decides the category, because a result can match several conditions; the
        // first match wins.
        return when {
            // A status code of 0 means no HTTP response, so the domain is BLOCKED whatever the
            // other flags say.
            result.statusCode == 0 -> {
                Logger.log("❌ 域名無法連接: $domain")
                DomainCheckStatus(
                    domain = domain,
                    status = DomainStatus.BLOCKED,
                    finalUrl = null,
                    hasValidContent = false,
                    isRedirect = false,
                    responseTime = result.responseTime,
                    errorMessage = result.errorMessage
                )
            }
            // A 2xx response with valid content is NORMAL, redirect or not. This branch precedes
            // the CNAME checks, so isValidCNAME is not consulted here.
            result.statusCode in 200..299 && result.hasValidContent -> {
                // 內容驗證通過
                if (result.isRedirect) {
                    Logger.log("✅ 域名正常(合法重定向): $domain -> ${result.finalUrl}")
                } else {
                    Logger.log("✅ 域名正常: $domain")
                }
                DomainCheckStatus(
                    domain = domain,
                    status = DomainStatus.NORMAL,
                    finalUrl = result.finalUrl,
                    hasValidContent = true,
                    isRedirect = result.isRedirect,
                    responseTime = result.responseTime,
                    errorMessage = null
                )
            }
            // A redirect whose content is invalid or whose CNAME is invalid counts as HIJACKED,
            // for any nonzero status code.
            result.isRedirect && (!result.hasValidContent || !result.isValidCNAME) -> {
                // 重定向且內容無效或 CNAME 不合法：視為劫持
                Logger.log("🔄 域名被劫持(惡意重定向): $domain -> ${result.finalUrl}")
                DomainCheckStatus(
                    domain = domain,
                    status = DomainStatus.HIJACKED,
                    finalUrl = result.finalUrl,
                    hasValidContent = result.hasValidContent,
                    isRedirect = true,
                    responseTime = result.responseTime,
                    errorMessage = "惡意重定向到非法域名"
                )
            }
            // Catches CNAME failures that were not redirects, including non-2xx codes. For
            // example, a 403 with isValidCNAME false becomes HIJACKED, and the status reports
            // isRedirect as true regardless.
            result.errorMessage.contains("CNAME不合法", ignoreCase = true) ||
            result.errorMessage.contains("最終URL的CNAME不合法", ignoreCase = true) ||
            result.errorMessage.contains("最終域名CNAME不合法", ignoreCase = true) ||
            !result.isValidCNAME -> {
                // CNAME 驗證失敗：所有CNAME驗證失敗都視為劫持（包括HTTP錯誤碼）
                Logger.log("🔄 域名CNAME驗證失敗: $domain (歸類為劫持 - 重定向到非法域名)")
                DomainCheckStatus(
                    domain = domain,
                    status = DomainStatus.HIJACKED,
                    finalUrl = result.finalUrl,
                    hasValidContent = false,
                    isRedirect = true,
                    responseTime = result.responseTime,
                    errorMessage = "重定向到非法域名(CNAME驗證失敗)"
                )
            }
            // Reached only for non-redirects, since a redirect with invalid content matched above:
            // a 2xx with a valid CNAME but bad content is HIJACKED.
            result.statusCode in 200..299 && !result.hasValidContent -> {
                // 響應正常但內容無效：歸類為劫持
                Logger.log("⚠️ 域名響應正常但內容無效: $domain (歸類為劫持)")
                DomainCheckStatus(
                    domain = domain,
                    status = DomainStatus.HIJACKED,
                    finalUrl = result.finalUrl,
                    hasValidContent = false,
                    isRedirect = result.isRedirect,
                    responseTime = result.responseTime,
                    errorMessage = "內容驗證失敗"
                )
            }
            else -> {
                // 剩餘情況：實際的 HTTP 錯誤或其他問題
                Logger.log("❌ 域名HTTP錯誤: $domain (狀態碼: ${result.statusCode})")
                // Remaining results are nonzero non-2xx codes with a valid CNAME and no earlier
                // match. For example, a 503 becomes BLOCKED with the message "HTTP錯誤: 503".
                DomainCheckStatus(
                    domain = domain,
                    status = DomainStatus.BLOCKED,
                    finalUrl = result.finalUrl,
                    hasValidContent = false,
                    isRedirect = result.isRedirect,
                    responseTime = result.responseTime,
                    errorMessage = "HTTP錯誤: ${result.statusCode}"
                )
            }
        }
    }
}
