/*
 * Detects failed page and API loads in a WebView, switches the app to another reachable domain,
 * and shows an error page when no domain works. handleError turns the error text into an ErrorType
 * and sends it down one of two paths. API-path failures feed a per-host counter in handleApiError,
 * which calls handleDomainError and then switchDomain. Main-frame failures mark the host
 * unavailable and launch performDomainCheck. Both paths record availability in DomainManager's
 * health checker, probe the remaining domains with DomainDetectionHelper, and run a bootstrap
 * fallback plus a second probe if nothing passes. Switching is serialised by switchLock and
 * isSwitchingDomain, and a cooldown from lastSwitchTime suppresses repeats. The error pages are
 * inline HTML with an "android" JavaScript bridge, loaded on the main thread from coroutines in a
 * Main-dispatched SupervisorJob scope that cleanup cancels.
 */
package com.fennolio.global_android.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Toast
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.domain.DomainDetectionHelper
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * WebView 錯誤處理器
 */
class WebViewErrorHandler(
    internal val webViewManager: WebViewManager
) {

    @Volatile
    internal var isShowingErrorPage = false

    /**
     * Epoch milliseconds used by handleDomainError's cooldown test (now minus this value against
     * switchCooldownMillis). Starting at 0 makes that difference huge, so the first non-initial
     * call always passes the cooldown. In this class it is written only when switchDomain's
     * initial-load retry succeeds, and then with the time the request was handled rather than when
     * the retry finished. It is internal and unsynchronised, so other classes in the module can
     * also set it.
     */
    internal var lastSwitchTime = 0L

    /**
     * All launches in this class default to the main dispatcher; the IO pre-check in
     * handleApiError overrides it for that one job only. The SupervisorJob keeps one failed child
     * from cancelling its siblings or the scope itself. Because of that, cleanup can cancel the
     * running children and the handler can still launch new coroutines afterwards.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Monitor for isSwitchingDomain. handleDomainError checks and sets the flag inside one
     * synchronized block, and switchDomain clears it in its finally block under the same lock. As
     * a result, two errors arriving on different threads at almost the same moment cannot both
     * start a domain search.
     */
    private val switchLock = Any()

    /**
     * Per-host error records keyed by the value extractDomain returns: the host with any port, not
     * the full URL and not a scheme-prefixed origin. A record is removed once its host reaches a
     * switch decision in handleApiError, and cleanup clears the whole map. ConcurrentHashMap
     * allows the map to be read and written from WebView callback threads without an outer lock.
     */
    private val apiErrorMap = ConcurrentHashMap<String, ApiErrorRecord>()
    /**
     * Count of consecutive API errors on one host that marks the host unavailable and requests a
     * switch. The count only grows while errors arrive within apiErrorResetTime of each other. At
     * exactly 3 errors a background availability probe of the whole domain list starts, before the
     * threshold of 5 is reached.
     */
    private val apiErrorThreshold = 5
    /**
     * Sliding window in milliseconds. If more than 10000 ms pass since a host's previous API
     * error, its count restarts at 1 instead of growing. Example: errors at t = 0, 4000 and 15000
     * ms give counts 1, 2 and 1, because 15000 − 4000 = 11000 exceeds the window.
     */
    private val apiErrorResetTime = 10000L

    private val domainPattern = Regex("https?://([^/]+)")

    // 預設調試信息 HTML 模板
    private val debugInfoPlaceholder = """<div class="detail-item">
    <span class="detail-label">版本信息</span>
    <span class="detail-value">載入中...</span>
</div>
<div class="detail-item">
    <span class="detail-label">設備型號</span>
    <span class="detail-value">載入中...</span>
</div>
<div class="detail-item">
    <span class="detail-label">網絡位置</span>
    <span class="detail-value">載入中...</span>
</div>"""

    // 防止重定向的JavaScript代碼
    private val redirectDefenseScript = """<script>
(function(){
  try {
    try {
      Object.defineProperty(location, 'href', {
        set: function(){},
        get: function(){ return 'about:blank'; },
        configurable: false
      });
    } catch(e) {}
    try { location.assign = function(){}; } catch(e) {}
    try { location.replace = function(){}; } catch(e) {}
    try { location.reload = function(){}; } catch(e) {}
    var stripMetaRefresh = function(){
      try {
        var metas = document.querySelectorAll('meta[http-equiv="refresh" i]');
        for (var j = 0; j < metas.length; j++) {
          if (metas[j].parentNode) {
            metas[j].parentNode.removeChild(metas[j]);
          }
        }
      } catch(e) {}
    };
    window.__pendingDebugInfo = null;
    window.__flushDebugInfo = function(){
      try {
        if (window.__pendingDebugInfo !== null) {
          var el = document.getElementById('debug-info-content');
          if (el) {
            el.innerHTML = window.__pendingDebugInfo;
            window.__pendingDebugInfo = null;
          }
        }
      } catch(e) {}
    };
    window.__setDebugInfo = function(html){
      try {
        window.__pendingDebugInfo = html;
        window.__flushDebugInfo();
      } catch(e) {}
    };
    if (document.readyState === 'loading') {
      document.addEventListener('DOMContentLoaded', function(){
        stripMetaRefresh();
        window.__flushDebugInfo();
      });
    } else {
      stripMetaRefresh();
      window.__flushDebugInfo();
    }
  } catch(e) {}
})();
</script>"""


    /**
     * 從URL中提取域名
     */
    private fun extractDomain(url: String): String? {
        // Returns capture group 1, or null when no http(s) scheme occurs in the URL. A null host
        // makes handleError skip both the API counter and the main-frame availability update,
        // although the main-frame switch decision below still runs.
        return domainPattern.find(url)?.groups?.get(1)?.value
    }

    /**
     * 判斷是否為API錯誤
     */
    private fun isApiError(errorType: ErrorType): Boolean {
        // Chooses which failures count against an API host: empty responses, generic network
        // errors, protocol errors, connection resets and HTTP status 500 or higher. HTTP 4xx, SSL,
        // timeouts, no-connection, refused, host-not-found, DNS and Other all return false, so
        // handleError does not send them to handleApiError. Instead they fall through to the
        // main-frame branch, which only acts when the request is the main frame.
        return when (errorType) {
            is ErrorType.EmptyResponse -> true
            is ErrorType.NetworkError -> true
            is ErrorType.ProtocolError -> true
            is ErrorType.ConnectionReset -> true
            is ErrorType.HttpError -> errorType.code >= 500
            else -> false
        }
    }

    /**
     * Entry point for WebView load errors, driven entirely by the description text and the
     * request. It returns early when there is no URL. API-looking URLs with an API-kind error go
     * to handleApiError and stop there. Otherwise only main-frame requests have an effect: the
     * host is marked down and, for network-level types or HTTP 5xx, performDomainCheck is launched
     * without waiting. A failed sub-resource that is not an API error is only logged.
     */
    fun handleError(
        request: WebResourceRequest?,
        error: WebResourceError?,
        errorDescription: String?
    ) {
        // Without a request or URL there is nothing to classify or attribute to a host, so the
        // call returns before logging anything.
        val url = request?.url?.toString() ?: return
        
        // 更精確的錯誤類型判斷
        val errorType = parseError(errorDescription)
        // A URL counts as an API call when "/v1/" or "/api/" appears anywhere in it, including the
        // path of a page or its query string, not only at the start of the path.
        val isApiCall = url.contains("/v1/") || url.contains("/api/")
        // Host (with port) used both as the key in apiErrorMap and to build the origin passed to
        // the health checker below.
        val domain = extractDomain(url)

        // Diagnostic block; trimIndent removes the common leading whitespace so each field starts
        // at column zero in the log. A null host or description prints as the word null.
        val errorDetails = """
    詳細錯誤信息:
    URL: $url
    域名: $domain
    錯誤類型: $errorType
    錯誤描述: $errorDescription
    是否API調用: $isApiCall
    """.trimIndent()

        // Logged before any branching, so every failure that has a URL is recorded, including
        // those that are later ignored.
        Logger.log(errorDetails)

        // 檢查是否為API錯誤
        if (isApiCall && domain != null && isApiError(errorType)) {
            // For these failures the per-host counter decides whether to switch, so a single API
            // error does not immediately mark the whole host down.
            handleApiError(url, domain, errorType)
            // Returning here keeps a main-frame API failure from being counted by handleApiError
            // and also marked down and checked by the main-frame branch for the same event.
            return
        }

        // 如果是主要請求失敗，立即標記域名不可用
        if (request?.isForMainFrame == true) {
            // The host is marked unavailable before the switch decision. That way, when
            // performDomainCheck later asks the health checker for a best valid domain, this host
            // is already recorded as down.
            if (domain != null) {
                // 構建完整的域名URL格式
                val fullDomainUrl = when {
                    url.startsWith("https://") -> "https://$domain"
                    // The else branch below is reached only if the regex found a scheme somewhere
                    // other than at the start of the URL; the bare host is passed in that case.
                    url.startsWith("http://") -> "http://$domain"
                    else -> domain
                }
                
                // The raw description is included so the log shows what caused the host to be
                // marked down.
                Logger.log("🚨 WebView主頁面錯誤，立即標記域名不可用: $fullDomainUrl (錯誤: $errorDescription)")
                
                // This marking happens for every main-frame failure with a parsable host,
                // including HTTP 4xx and unknown errors that do not go on to trigger a domain
                // check.
                DomainManager.getInstance().healthChecker.updateAvailability(
                    fullDomainUrl,
                    false,
                    "WebView主頁面錯誤: $errorDescription"
                )
            }

            // 根據錯誤類型決定是否進行域名切換
            when {
                // SSL failures and every network-level case below launch performDomainCheck on
                // scope and return at once. Since scope is Main-bound and performDomainCheck only
                // uses Main and IO internally, several failures in a row can each start their own
                // check; performDomainCheck has no isSwitchingDomain guard.
                errorType is ErrorType.SSL -> {
                    scope.launch { performDomainCheck() }
                }
                // DnsError covers name-resolution codes and any description containing "dns" or
                // "unknown host" in any letter case.
                errorType is ErrorType.DnsError -> {
                    scope.launch { performDomainCheck() }
                }
                // EmptyResponse on an API-looking URL with a host already returned through
                // handleApiError, so this branch serves non-API main-frame loads.
                errorType is ErrorType.EmptyResponse -> {
                    scope.launch { performDomainCheck() }
                }
                // The same routing holds for ConnectionReset, NetworkError and ProtocolError: only
                // main-frame loads that are not API calls (or have no host) reach these branches.
                errorType is ErrorType.ConnectionReset -> {
                    scope.launch { performDomainCheck() }
                }
                // ConnectionRefused is never an API error in isApiError, so a refused main-frame
                // load reaches this branch even when its URL looks like an API call.
                errorType is ErrorType.ConnectionRefused -> {
                    scope.launch { performDomainCheck() }
                }
                // Timeout also covers ERR_CONNECTION_CLOSED and any description with "timeout" in
                // any letter case.
                errorType is ErrorType.ConnectionTimeout -> {
                    scope.launch { performDomainCheck() }
                }
                // HostNotFound only results when none of the DNS patterns matched, because
                // parseError tests those first.
                errorType is ErrorType.HostNotFound -> {
                    scope.launch { performDomainCheck() }
                }
                // NoInternetConnection includes ERR_NETWORK_CHANGED and ERR_NETWORK_DOWN, which
                // parseError maps here before its general ERR_NETWORK_ rule.
                errorType is ErrorType.NoInternetConnection -> {
                    scope.launch { performDomainCheck() }
                }
                // NetworkError is parseError's catch-all for any remaining net::ERR_ code or
                // ERR_NETWORK_ code not matched earlier.
                errorType is ErrorType.NetworkError -> {
                    scope.launch { performDomainCheck() }
                }
                // ProtocolError covers HTTP/2 protocol errors and any other PROTOCOL_ERROR text,
                // except SSL protocol errors, which parseError classifies as SSL first.
                errorType is ErrorType.ProtocolError -> {
                    scope.launch { performDomainCheck() }
                }
                // HttpError only arises from descriptions that start with "HTTP Error:" followed
                // by an integer.
                errorType is ErrorType.HttpError -> {
                    // HTTP錯誤碼處理 - 5xx服務器錯誤才觸發域名切換
                    Logger.log("🔍 檢測到HTTP錯誤: 狀態碼=${errorType.code}")
                    // Example: code 502 launches a domain check, while 404 is only logged. The
                    // host was still marked unavailable above in both cases.
                    if (errorType.code >= 500) {
                        Logger.log("🚨 HTTP服務器錯誤 (${errorType.code})，觸發域名切換")
                        scope.launch { performDomainCheck() }
                    } else {
                        Logger.log("⚠️ HTTP客戶端錯誤 (${errorType.code})，不觸發域名切換")
                    }
                }
                else -> {
                    // 其他未知錯誤，不觸發域名切換
                    Logger.log("其他錯誤類型，暫不處理: $errorType")
                }
            }
        }
    }


    /**
     * May return null. Every caller of this helper in the class returns early, returns false or
     * null, or skips its work in that case.
     */
    private fun getContext(): Context? {
        // Always reads the context through webViewManager rather than caching it, so the value
        // follows whatever context the manager currently holds.
        return webViewManager.getContext()
    }

    /**
     * 執行域名檢查（含 Bootstrap 降級策略）
     */
    private suspend fun performDomainCheck() {
        // Runs on Main so that toasts, WebView loads and error pages happen on the UI thread. The
        // bootstrap call moves its own work to IO through triggerBootstrapFallback. When launched
        // from handleError this switch is already on Main, so it adds no thread hop.
        withContext(Dispatchers.Main) {
            // Any exception in the chain ends here and shows the plain error page with the
            // exception message appended to the fixed prefix. That includes a null context,
            // because the !! on context throws.
            try {
                showToast("检测到当前线路不稳定")
                // The singleton is read once and reused for marking, lookup, the domain list and
                // the switch.
                val domainManager = DomainManager.getInstance()

                // Wrapping the body in with gives a label, so each outcome can leave through
                // return@with while staying inside the try.
                with(this@WebViewErrorHandler) {
                    // 取得當前失敗域名
                    val currentFailedDomain = domainManager.getCurrentDomain()
                    Logger.log("🔍 當前失敗域名: $currentFailedDomain")

                    // The current domain is marked down before reading the cached best domain, so
                    // the health checker no longer has it recorded as available when
                    // getBestValidDomain runs.
                    if (currentFailedDomain != null) {
                        // 將當前失敗域名標記為不可用
                        domainManager.healthChecker.updateAvailability(
                            currentFailedDomain,
                            false,
                            "performDomainCheck檢測到域名失敗"
                        )
                        Logger.log("🚨 已標記失敗域名為不可用: $currentFailedDomain")
                    }

                    // 優先使用緩存的有效域名（但要排除失敗域名）
                    val cachedValidDomain = domainManager.healthChecker.getBestValidDomain()
                    // A cached best domain is used only when it differs from the one that just
                    // failed. Example: cache says A, current is B → switch to A. Cache says B →
                    // fall through to a fresh search. No cache → fall through as well.
                    if (cachedValidDomain != null && cachedValidDomain != currentFailedDomain) {
                        // The toast is shown before the cookie copy and load, so the user sees it
                        // while the new page is loading.
                        showToast("已切换最佳线路")

                        // Cookie 遷移
                        copySessionCookie(currentFailedDomain, cachedValidDomain)
                        // The session cookie is copied before the load, so the first request to
                        // the new origin already carries JSESSIONID. loadUrl runs before
                        // switchToDomain records the new current domain.
                        webViewManager.loadUrl(cachedValidDomain)
                        // Updates the manager after the load has been requested. Any code reading
                        // getCurrentDomain between these two calls still sees the failed domain.
                        domainManager.switchToDomain(cachedValidDomain)

                        // The log names both domains, so a later reader can tell that the cached
                        // choice differed from the failed one.
                        Logger.log("performDomainCheck 使用緩存有效域名: $cachedValidDomain (排除失敗域名: $currentFailedDomain)")
                        // A cached switch skips the statistical search and the bootstrap fallback
                        // entirely.
                        return@with // 找到後直接返回，不進行統計型檢測
                    } else if (cachedValidDomain == currentFailedDomain) {
                        // Reached when the best cached domain is the failing one; that domain was
                        // just marked down, but the cache still returned it.
                        Logger.log("⚠️ 最佳域名與失敗域名相同，跳過緩存，開始重新檢測: $cachedValidDomain")
                    } else {
                        // Reached when the health checker returned null, so no cached candidate
                        // exists.
                        Logger.log("📋 無可用緩存，開始統計型檢測")
                    }

                    // 統計型檢測：排除當前失敗域名與已知不可用域名
                    val context = webViewManager.getContext()
                    // Full list as the manager holds it now, before any exclusions are applied.
                    val allDomains = domainManager.getDomains()
                    // Probes only domains that are neither current nor known to be unavailable.
                    // Example: 6 domains, 1 current, 2 known down → 3 are checked.
                    val domainsToCheck = allDomains.filter { it != currentFailedDomain && !domainManager.healthChecker.isKnownUnavailable(it) }
                    // In the example, 6 − 3 − 1 = 2 known-unavailable exclusions. The subtraction
                    // assumes the current domain is in the list.
                    val excludedCount = allDomains.size - domainsToCheck.size - 1 // -1 是因為排除了當前失敗域名

                    // One log line summarises the list size, the number excluded and the number
                    // left, before the probe starts.
                    Logger.log("🔍 異常檢測：${allDomains.size}個域名，排除當前+${excludedCount}個已知不可用，剩${domainsToCheck.size}個待檢測")

                    // Probes domainsToCheck with null in the third position, where switchDomain
                    // passes a progress callback. The fourth argument is a
                    // PerformDomainCheckDetectionFound built from this handler, the failed domain
                    // and the manager, passed as a reference to its invoke method.
                    val detectionResult = DomainDetectionHelper.findAvailableDomainWithStats(
                        context!!,
                        domainsToCheck,
                        null,
                        PerformDomainCheckDetectionFound(this@WebViewErrorHandler, currentFailedDomain, domainManager)::invoke
                    )

                    // A non-null bestDomain ends the method with nothing more done here. Only the
                    // no-result case continues to the bootstrap and error-page steps.
                    if (detectionResult.bestDomain == null) {
                        // 嘗試 Bootstrap 降級策略
                        Logger.log("❌ 所有域名檢查完畢，沒有找到可用域名，嘗試 Bootstrap 降級策略")

                        // Suspends until bootstrapFallback finishes on IO, so Main is not blocked
                        // while it runs.
                        val fallbackSuccess = triggerBootstrapFallback()

                        // True means a list could be obtained; false skips the second probe and
                        // shows the error page built from the first probe.
                        if (fallbackSuccess) {
                            // Bootstrap 成功，重新檢測
                            Logger.log("✅ Bootstrap 獲取域名列表成功，使用原有流程重新檢測...")

                            // The list is read again after the bootstrap call. Unlike the first
                            // pass, no exclusion filter is applied, so the failed domain and
                            // known-down domains are probed again.
                            val bootstrapDomains = domainManager.getDomains()
                            // Logs the size of the re-read list so the second probe can be matched
                            // to it.
                            Logger.log("📋 Bootstrap 後域名列表: ${bootstrapDomains.size} 個域名")

                            // Same helper, this time with a PerformDomainCheckRetryFound as the
                            // found-callback and again null for progress.
                            val bootstrapResult = DomainDetectionHelper.findAvailableDomainWithStats(
                                context!!,
                                bootstrapDomains,
                                null,
                                PerformDomainCheckRetryFound(this@WebViewErrorHandler, currentFailedDomain, domainManager)::invoke
                            )

                            // A result ends the method without further action here, just as in the
                            // first pass.
                            if (bootstrapResult.bestDomain != null) {
                                // Bootstrap 域名檢測成功
                                return@with
                            }

                            // Reached only when both the first probe and the bootstrap re-probe
                            // found nothing.
                            Logger.log("❌ Bootstrap 域名也全部檢測失敗")
                            // The toast is shown before the page, so it appears even if the error
                            // page cannot be built.
                            showToast("暂无可用线路")
                            // The page shows counts from the second probe, which covered the whole
                            // re-read list.
                            showEnhancedErrorPage(bootstrapResult)
                            return@with
                        } else {
                            // Bootstrap 失敗，顯示錯誤頁
                            showToast("暂无可用线路")
                            // The page shows counts from the first probe, which excluded the
                            // failed domain and known-down domains.
                            showEnhancedErrorPage(detectionResult)
                            return@with
                        }
                    }
                }
            } catch (e: Exception) {
                // The exception message is both logged and shown to the user through the plain
                // error page.
                Logger.log("域名檢查失敗: ${e.message}")
                // isInitialLoad is false here, so the plain page shows "点击重试" and the generic
                // subtitle.
                showErrorPage(false, "检查线路失败: ${e.message}")
            }
        }
    }

    /**
     * 觸發 Bootstrap 降級策略（掛起函數）
     */
    private suspend fun triggerBootstrapFallback(): Boolean {
        // Moves bootstrapFallback onto the IO dispatcher and returns its Boolean. Callers stay on
        // Main and suspend until it completes, so toasts and page loads that follow still run on
        // the UI thread.
        return withContext(Dispatchers.IO) {
            // Delegates to the package-level bootstrapFallback; its result is returned unchanged.
            bootstrapFallback()
        }
    }

    /**
     * 記錄API錯誤並觸發相應操作
     * @param url API請求URL
     * @param domain 當前域名
     * @param errorType 錯誤類型 (用於決定是否觸發切換)
     */
    private fun handleApiError(url: String, domain: String, errorType: ErrorType) {
        // One clock reading is used both for the window test and for the new lastErrorTime, so
        // both refer to the same instant.
        val currentTime = System.currentTimeMillis()

        // 獲取或創建該域名的錯誤記錄
        var record = apiErrorMap[domain]
        // Get-or-create. A new record starts with lastErrorTime 0, so the reset branch always
        // fires on a host's first error and sets its count to 1.
        if (record == null) {
            // Default record values are a count of 0, time 0 and an empty last URL.
            record = ApiErrorRecord()
            // The record is mutated in place afterwards, so the map keeps the same object for this
            // host.
            apiErrorMap[domain] = record
        }

        // 重置計數器如果超過重置時間
        if (currentTime - record.lastErrorTime > apiErrorResetTime) {
            // Starts a new streak at 1 rather than 0, because the current error itself counts.
            record.consecutiveErrors = 1
            Logger.log("""
                重置API錯誤計數:
                域名: $domain
                原因: 超過重置時間 ${apiErrorResetTime}ms
            """.trimIndent())
        } else {
            // Errors within the window extend the streak. Example: the second error 3000 ms after
            // the first gives a count of 2.
            record.consecutiveErrors++
        }

        // 更新記錄
        record.lastUrl = url

        // 輸出詳細診斷信息
        Logger.log("""
            API錯誤統計 (${domain}):
            連續錯誤: ${record.consecutiveErrors}/${apiErrorThreshold}
            最近URL: ${record.lastUrl}
            間隔時間: ${currentTime - record.lastErrorTime}ms
        """.trimIndent())
        // Updated after the log, so the printed interval is the gap since the previous error. The
        // next call measures from here, so the window slides with each error instead of staying
        // fixed at the first one.
        record.lastErrorTime = currentTime

        // 根據錯誤類型決定處理策略
        when (errorType) {
            is ErrorType.ConnectionRefused, is ErrorType.HostNotFound, is ErrorType.DnsError -> {
                // DNS屏蔽或連接拒絕等明確的連接錯誤，立即觸發域名切換
                Logger.log("🚨 檢測到DNS屏蔽錯誤 ($errorType)，立即觸發域名切換: $domain")
                // For DNS-style or refused types the host is marked down at once, without waiting
                // for the threshold. handleError never sends these types here, because isApiError
                // returns false for them.
                DomainManager.getInstance().healthChecker.updateAvailability(
                    domain,
                    false,
                    "DNS屏蔽錯誤: $errorType"
                )

                // 檢查是否為 API_URL 情況
                val allDomains = DomainManager.getInstance().getDomains()
                // useBackup is true when the list is empty, or when it holds exactly one entry
                // equal to AppConfig.Network.API_BASE_URL. It is passed as isInitialLoad, which
                // lets handleDomainError bypass the cooldown and makes switchDomain try the
                // default domain first.
                val useBackup = allDomains.isEmpty() || (allDomains.size == 1 && allDomains.first() == AppConfig.Network.API_BASE_URL)

                // The message is passed on to the plain error page if switching fails before the
                // coroutine starts.
                handleDomainError(useBackup, "DNS屏蔽錯誤")
                // Removing the record means the next error on this host starts again at 1.
                apiErrorMap.remove(domain)
                // Skips the threshold logic for this error type.
                return
            }
            else -> {
                // 其他錯誤類型，使用原有的閾值邏輯
                // 當達到特定錯誤次數，開始預先檢查域名可用性
                if (record.consecutiveErrors == 3) {
                    // Fires only when the count is exactly 3, so it runs once per streak. It is
                    // launched on IO and not awaited. It probes every listed domain one after
                    // another with checkDomainAvailability and records each result. Inside the
                    // lambda, domain is each list entry, which shadows the host parameter.
                    scope.launch(Dispatchers.IO) {
                        // The probe runs while the error streak continues, so its results are
                        // recorded before the threshold of 5 is reached.
                        Logger.log("開始預先檢查域名可用性")
                        // The probe reads the manager's list when it starts, not when the error
                        // was handled.
                        val domainManager = DomainManager.getInstance()
                        domainManager.getDomains().forEach { domain ->
                            val isAvailable = checkDomainAvailability(domain)
                            // Writes both true and false results, so a domain that recovered can
                            // be recorded as available again.
                            domainManager.healthChecker.updateAvailability(
                                domain,
                                isAvailable,
                                "WebViewErrorHandler.recordAPIError.預檢"
                            )
                        }
                    }
                }
                // 觸發域名切換
                if (record.consecutiveErrors >= apiErrorThreshold) {
                    // At 5 or more errors within the sliding window, the host is marked down and a
                    // switch is requested. Example: five errors each under 10 s apart → count 5 →
                    // switch, and the record is dropped.
                    Logger.log("觸發域名切換: $domain (連續錯誤達到閾值)")
                    // The reason string carries the count that reached the threshold.
                    DomainManager.getInstance().healthChecker.updateAvailability(
                        domain,
                        false,
                        "API連續錯誤達到閾值: ${record.consecutiveErrors}"
                    )

                    // 檢查是否為 API_URL 情況
                    val allDomains = DomainManager.getInstance().getDomains()
                    // Same backup test as the DNS branch: an empty list, or one equal to the
                    // configured API base URL, is treated as an initial load.
                    val useBackup = allDomains.isEmpty() || (allDomains.size == 1 && allDomains.first() == AppConfig.Network.API_BASE_URL)

                    // An empty message string, not null. If switching fails before launch, the
                    // plain page shows an empty message line instead of the default text.
                    handleDomainError(useBackup, "")
                    // Drops the record after the switch request, so a further error on this host
                    // starts a new streak.
                    apiErrorMap.remove(domain)
                }
            }
        }
    }
    
    // 標記：防止重複切換（受 switchLock 保護）
    private var isSwitchingDomain = false
    
    // 冷卻時間（毫秒）
    private val switchCooldownMillis = AppConfig.Domain.SWITCH_COOLDOWN_MILLIS
    


    /**
     * 處理域名錯誤
     * @param isInitialLoad 是否為初始加載
     * @param errorMessage 錯誤消息（可選）
     */
    fun handleDomainError(
        isInitialLoad: Boolean = false,
        errorMessage: String? = null
    ) {
        // now is read once and passed to switchDomain, so any lastSwitchTime it sets is the time
        // the request arrived, not the time the switch finished. The current domain is also read
        // here, before any switch, so the search excludes the domain that was current when the
        // error was handled.
        val now = System.currentTimeMillis()
        // 获取当前域名
        val currentDomain = DomainManager.getInstance().getCurrentDomain()

            // 檢查冷卻時間
            if (!isInitialLoad && (now - lastSwitchTime) < switchCooldownMillis) {
                // 冷卻中：有可用域名緩存則跳過
                val cachedDomain = DomainManager.getInstance().healthChecker.getBestValidDomain()
                // During the cooldown, any best valid domain in the health checker makes the call
                // return without searching. Without one, an error page with zero counts is shown
                // and no search starts. Initial loads skip this test entirely.
                if (cachedDomain != null) {
                    // Returns without touching isSwitchingDomain, so a switch already in progress
                    // is not affected.
                    Logger.log("域名切換冷卻中，但有可用域名緩存，跳過")
                    return
                } else {
                    // Reached when the cooldown has not expired and the health checker has no
                    // valid domain to offer.
                    Logger.log("⚠️ 域名切換冷卻中，但無可用域名，顯示錯誤頁面")
                    // The page is built on Main because it uses Toast and the WebView. The result
                    // object records totalDomains as the current list size, with all other counts
                    // at zero.
                    scope.launch(Dispatchers.Main) {
                        val targetContext = webViewManager.getContext()
                        // 构建 DomainDetectionResult 用于错误页
                        val fallbackResult = DomainDetectionHelper.DomainDetectionResult(
                            bestDomain = null,
                            totalDomains = DomainManager.getInstance().getDomains().size,
                            availableDomains = 0,
                            normalDomains = 0,
                            hijackedDomains = 0,
                            blockedDomains = 0,
                            validDomains = emptyList(),
                            executionTime = 0L
                        )
                        // The toast and the page appear together, while the caller returns
                        // immediately.
                        showToast("暂无可用线路")
                        showEnhancedErrorPage(fallbackResult)
                    }
                    // Returning here skips the isSwitchingDomain guard, so no flag is set and
                    // nothing needs clearing.
                    return
                }
            }

        // 防止並發
        synchronized(switchLock) {
            // Check-and-set under one lock. Only the first caller proceeds, and later callers
            // return until switchDomain's finally clears the flag.
            if (isSwitchingDomain) {
                // A duplicate request is dropped rather than queued, so its errorMessage is lost.
                Logger.log("正在進行域名切換，跳過重複切換")
                return
            }
            // From here on every path must clear this flag. Either switchDomain's finally does it,
            // or the catch below does.
            isSwitchingDomain = true
        }

        // If launch throws, the catch clears the flag and shows the plain page, so switching is
        // not left blocked.
        try {
            // Runs on Main because switchDomain touches the WebView and toasts. handleDomainError
            // returns before the search starts.
            scope.launch(Dispatchers.Main) {
                // All values are captured now, so later changes to the current domain do not
                // affect this search.
                switchDomain(isInitialLoad, errorMessage, now, currentDomain)
            }
        } catch (e: Exception) {
            // Clears the flag only on this failure path; on success switchDomain's finally clears
            // it.
            synchronized(switchLock) {
                isSwitchingDomain = false
            }
            // Logged before the page is shown, so the failure is recorded even if the page cannot
            // be built.
            Logger.log("切換域名失敗: ${e.message}")
            // The plain page reflects the same initial-load flag the caller passed.
            showErrorPage(isInitialLoad, errorMessage)
        }
    }

    /**
     * 自動錯誤恢復：初始加載先重試預設域名；否則統計型檢測（顯示檢測進度），再試 Bootstrap 域名，
     * 都失敗時顯示增強錯誤頁。The switching flag is cleared on every path.
     */
    private suspend fun switchDomain(isInitialLoad: Boolean, errorMessage: String?, now: Long, currentDomain: String?) {
        // The try/finally wraps every return, so each path out of this method, including an
        // exception or a cancellation after the body starts, clears isSwitchingDomain.
        try {
            // handleInitialLoad returns only true or null, so == true is needed for a Boolean?
            // value. On success the search is skipped and the switch time is recorded.
            if (isInitialLoad && handleInitialLoad() == true) {
                // This is the only place in the class that writes lastSwitchTime.
                lastSwitchTime = now
                return
            }
            // No context means no detection and no rich page can be built.
            val context = getContext()
            // With no context, showErrorPage can only set its flag and stop scripts; its bridge
            // and page steps need a context.
            if (context == null) {
                showErrorPage(isInitialLoad, errorMessage)
                return
            }
            // The manager is read once and shared with the found-callbacks.
            val manager = DomainManager.getInstance()
            // Searches every domain except the one that was current when the error was handled.
            // Unlike the other searches in this class, the third argument is a
            // HandleDomainErrorDetectionProgress reference rather than null. The fourth argument
            // is a HandleDomainErrorDetectionFound built from this handler, the request time, the
            // current domain and the manager.
            val result = DomainDetectionHelper.findAvailableDomainWithStats(
                context,
                manager.getDomains().filter { it != currentDomain },
                HandleDomainErrorDetectionProgress(this)::invoke,
                HandleDomainErrorDetectionFound(this, now, currentDomain, manager)::invoke
            )
            // A found domain ends the method; the finally still clears the flag. lastSwitchTime is
            // not written here by switchDomain itself.
            if (result.bestDomain != null) return

            // Reached when the first probe, which excluded the current domain, found nothing.
            Logger.log("❌ 自動錯誤恢復未找到可用域名，嘗試 Bootstrap 降級策略")
            // The retry uses the manager's full list after bootstrap, including the domain that
            // was current before.
            if (triggerBootstrapFallback()) {
                // Probes the re-read list with no progress callback and a
                // HandleDomainErrorRetryFound as the found-callback.
                val retryResult = DomainDetectionHelper.findAvailableDomainWithStats(
                    context,
                    manager.getDomains(),
                    null,
                    HandleDomainErrorRetryFound(this, now, currentDomain, manager)::invoke
                )
                // Success on the retry also ends without further action here.
                if (retryResult.bestDomain != null) return
                // Reached only when both the first probe and the retry found nothing.
                showToast("暂无可用线路")
                // Shows counts from the retry over the full list.
                showEnhancedErrorPage(retryResult)
            } else {
                // Reached when the bootstrap call returned false.
                showToast("暂无可用线路")
                // Shows counts from the first probe, which excluded the current domain.
                showEnhancedErrorPage(result)
            }
        } finally {
            // Runs after normal returns and after exceptions, so a later handleDomainError can
            // switch again.
            synchronized(switchLock) {
                isSwitchingDomain = false
            }
        }
    }

    /**
     * 複製 Session Cookie（舊域名 → 新域名）
     *
     * @param oldDomain 舊域名（如果為null，則從WebView當前URL獲取）
     * @param newDomain 新域名
     * @return 是否成功複製
     */
    internal fun copySessionCookie(oldDomain: String?, newDomain: String): Boolean {
        // Returns true on every path that does not throw: skips, missing cookies and even a failed
        // check after writing. False is returned only when CookieManager throws. The callers in
        // this class ignore the return value.
        var finalOldDomain = oldDomain
        
        // 如果oldDomain為null或空，從WebView當前URL獲取
        if (finalOldDomain.isNullOrEmpty()) {
            // Falls back to the domain of the WebView's current URL when the caller had none.
            finalOldDomain = webViewManager.getCurrentDomainFromUrl()
            // Logs which domain was taken from the WebView, so the source of the cookie can be
            // traced.
            Logger.log("📝 Cookie遷移：從 WebView URL 獲取舊域名: $finalOldDomain")
        }
        
        // 邊界情況檢查
        if (finalOldDomain.isNullOrEmpty()) {
            // Logged when even the WebView URL gave no domain.
            Logger.log("📝 Cookie遷移：無法獲取舊域名，跳過")
            // Nothing to copy is treated as success.
            return true
        }
        
        // 如果兩個域名相同，跳過
        if (finalOldDomain == newDomain) {
            // Same source and target would mean overwriting the cookie with itself, so the copy is
            // skipped.
            Logger.log("📝 Cookie遷移：域名相同，跳過")
            // The skip still reports success.
            return true
        }
        
        // The catch covers every CookieManager call below, including getInstance.
        try {
            // CookieManager is the process-wide WebView cookie store, so the cookie written below
            // is visible to the WebView's next request.
            val cookieManager = CookieManager.getInstance()
            // getCookie returns the Cookie header string for that URL (for example "a=1; b=2"), or
            // null when none exists.
            val oldCookies = cookieManager.getCookie(finalOldDomain)
            
            // No cookies is taken to mean not logged in, and that still counts as success.
            if (oldCookies.isNullOrEmpty()) {
                Logger.log("📝 Cookie遷移：舊域名沒有 Cookie（未登入狀態），跳過")
                return true // 未登入，返回true
            }
            
            // 提取 JSESSIONID
            val sessionId = oldCookies.split(";")
                .map { it.trim() }
                .find { it.startsWith("JSESSIONID=") }
                ?.substringAfter("JSESSIONID=")
            
            // Example: "lang=zh; JSESSIONID=ab12" splits on ";" and trims to "JSESSIONID=ab12",
            // giving ab12. A cookie named xJSESSIONID does not match, because startsWith is tested
            // after trimming.
            if (sessionId.isNullOrEmpty()) {
                // A session id that is missing or empty is also treated as not logged in.
                Logger.log("📝 Cookie遷移：未找到 JSESSIONID（未登入狀態），跳過")
                return true
            }
            
            // Only the name, the value and Path=/ are written. Other attributes of the original
            // cookie, such as expiry, Secure or HttpOnly, are not carried over, so the new cookie
            // is a session cookie.
            Logger.log("🔄 Cookie遷移：${finalOldDomain} -> ${newDomain}")
            
            // 設置到新域名
            cookieManager.setCookie(newDomain, "JSESSIONID=$sessionId; Path=/")
            // flush writes the in-memory cookie store to persistent storage immediately instead of
            // waiting for the automatic sync.
            cookieManager.flush()
            
            // 驗證設置是否成功
            val newCookies = cookieManager.getCookie(newDomain)
            // Checks that the exact name=value substring appears in the new domain's cookie
            // header.
            if (newCookies != null && newCookies.contains("JSESSIONID=$sessionId")) {
                // Success is logged only when the exact value was found on the new domain.
                Logger.log("✅ Cookie遷移成功（已驗證）")
                return true
            } else {
                Logger.log("⚠️ Cookie遷移：設置後驗證失敗")
                // A failed check is logged and still reported as success, so callers go on with
                // the load.
                return true // 仍然返回true，繼續流程
            }
        } catch (e: Exception) {
            // The exception message is logged before returning false.
            Logger.log("❌ Cookie遷移異常: ${e.message}")
            // The only false return in this method.
            return false
        }
    }

    /**
     * 處理初始加載錯誤
     * @return true 表示已處理，null 表示需要顯示錯誤頁
     */
    private suspend fun handleInitialLoad(): Boolean? {
        // Returns Boolean? but only ever true or null. True means the default domain passed
        // checkDomainAvailability and was loaded; null covers a missing context or a failed check,
        // after which switchDomain runs the statistical search.
        val targetContext = getContext() ?: return null

        // The default domain comes from AppConfig for this context, independent of DomainManager's
        // list.
        val defaultDomain = AppConfig.Domain.getDefaultDomain(targetContext)
        
        // Logged before the probe, so a slow check can be told apart from no attempt.
        Logger.log("初始載入異常，嘗試預設域名: $defaultDomain")

        // 测试默认域名是否可用
        val isAvailable = checkDomainAvailability(defaultDomain)
        // Requires both reachability and valid content, per checkDomainAvailability.
        if (isAvailable) {
            // The toast appears before the cookie copy and the load.
            showToast("正在重新连接")
            // 遷移 Session Cookie 到默認域名
            copySessionCookie(DomainManager.getInstance().getCurrentDomain(), defaultDomain)
            // 重新加载
            webViewManager.loadUrl(defaultDomain)
            // True tells switchDomain to record the switch time and skip the search. The WebView
            // is loaded, but DomainManager's current domain is not changed here.
            return true
        }
        // Null also results when the default domain is unreachable or serves invalid content.
        return null
    }

    /**
     * 所有备用域名均不可达时，展示错误页面
     */
    fun showAllDomainsUnavailableError() {
        // Shows the enhanced page from cached health data instead of running a new search, so it
        // runs on Main without waiting on the network.
        scope.launch(Dispatchers.Main) {
            // Any exception while building the counts or the page drops to the plain error page.
            try {
                // Counts come from the health cache at this moment; nothing is probed.
                val fallbackResult = buildResultFromHealthCache()
                // The toast is shown before the page, as on the other no-domain paths.
                showToast("暂无可用线路")
                showEnhancedErrorPage(fallbackResult)
            } catch (e: Exception) {
                // The exception message is logged before the fallback page is shown.
                Logger.log("⚠️ showAllDomainsUnavailableError 失敗，改走 showErrorPage: ${e.message}")
                // 兜底：至少显示错误页，避免完全不显示
                showErrorPage(
                    isInitialLoad = false,
                    errorMessage = "所有线路均被屏蔽或劫持，请稍后重试"
                )
            }
        }
    }

    /**
     * 刷新错误页面的IP信息
     */
    fun refreshErrorPageIpInfo() {
        // With no context nothing is launched. Otherwise the work goes to the package-level
        // refreshErrorPageIpInfo; the fully qualified name selects that function rather than this
        // same-named member.
        val targetContext = webViewManager.getContext() ?: return
        // Runs on the scope's Main dispatcher, so cleanup cancels it like the other jobs.
        scope.launch {
            // Errors from the refresh are logged and otherwise ignored, so the error page stays as
            // it is.
            try {
                com.fennolio.global_android.web.refreshErrorPageIpInfo(targetContext, this@WebViewErrorHandler)
            } catch (e: Exception) {
                Logger.log("⚠️ 刷新错误页IP信息失败: ${e.message}")
            }
        }
    }

    /**
     * 从健康缓存快速构建 DomainDetectionResult（用于 showEnhancedErrorPage 的参数）
     */
    private fun buildResultFromHealthCache(): DomainDetectionHelper.DomainDetectionResult {
        // Counts are taken from the health checker's cache, one status string per cached domain.
        val dm = DomainManager.getInstance()
        // The list size is the denominator for the missing-entries adjustment below.
        val totalDomains = dm.getDomains().size
        // successCount and failCount are accumulated from the cache status strings in the loop
        // below.
        var successCount = 0
        var failCount = 0

        // A status counts as success when it contains "速度: <number>s" with a number above zero,
        // and as failure otherwise.
        for (status in dm.healthChecker.getCacheStatus().values) {
            // Example: "速度: 0.85s" captures "0.85". With no match the value is null.
            val speedRaw = Regex("速度: ([0-9.]+)s").find(status)?.groupValues?.getOrNull(1)
            // Text that is not a valid number, such as "1.2.3", gives null and is counted as a
            // failure.
            val speed = speedRaw?.toDoubleOrNull()
            // Example: 0.85 → success. A value of 0, or no speed text at all → failure.
            if (speed != null && speed > 0) successCount++ else failCount++
        }

        // 补齐缺失
        val processed = successCount + failCount
        // Listed domains with no cache entry count as failures. Example: 8 domains and 5 cache
        // entries, 2 with a speed → success 2, fail 3 + 3 = 6. If the cache holds more entries
        // than the list, nothing is subtracted.
        if (processed < totalDomains) failCount += (totalDomains - processed)

        // The success tally goes into availableDomains and the failure tally into blockedDomains.
        return DomainDetectionHelper.DomainDetectionResult(
            bestDomain = null,
            totalDomains = totalDomains,
            availableDomains = successCount,
            normalDomains = 0,
            hijackedDomains = 0,
            blockedDomains = failCount,
            validDomains = emptyList(),
            executionTime = 0L
        )
    }


    /**
     * 顯示錯誤頁面
     * @param isInitialLoad 是否為初始加載
     * @param errorMessage 错误消息（可选）
     */
    fun showErrorPage(isInitialLoad: Boolean = false, errorMessage: String? = null) {
        // Sets the flag and stops scripts before the bridge is installed. Without a context only
        // those two steps happen, and no page is shown.
        Logger.log("isInitialLoad: $isInitialLoad")
        
        // 設置標記
        isShowingErrorPage = true
        
        // 直接停止并杀死JS
        webViewManager.stopAndKillJs()
        
        // 注入 JavaScript 橋接
        webViewManager.getContext()?.let { ctx ->
            webViewManager.addJsInterface(object {
                // The anonymous object is registered under the name "android", which the page
                // scripts test with typeof android. Methods annotated with @JavascriptInterface
                // are called on a WebView background thread, not Main, so each one posts to the
                // main looper before it does any work.
                @JavascriptInterface
                fun loadDefaultDomain() {
                    // 切到主线程加载默认域名
                    val targetContext = getContext() ?: return
                    // The post moves off the bridge thread. launch then runs the package-level
                    // loadDefaultDomain, called by full name because this object has a member of
                    // the same name, with this handler.
                    Handler(targetContext.mainLooper).post {
                        scope.launch {
                            com.fennolio.global_android.web.loadDefaultDomain(this@WebViewErrorHandler)
                        }
                    }
                }
                
                // Returns nothing to JavaScript, so the page gets no list from this call itself.
                // The page's preload shows the no-support state if its supportListCache is still
                // empty 3000 ms after calling this.
                @JavascriptInterface
                fun getSupportList() {
                    // 切到主线程请求客服列表
                    val targetContext = getContext() ?: return
                    // Posted to the main looper, as the other bridge methods are, before the
                    // coroutine is launched.
                    Handler(targetContext.mainLooper).post {
                        scope.launch {
                            // The context captured in the bridge call is passed along with the
                            // handler.
                            loadSupportOptions(targetContext, this@WebViewErrorHandler)
                        }
                    }
                }
                
                // Opens whatever URL the page passes, using ACTION_VIEW. The name is used only in
                // the log line.
                @JavascriptInterface
                fun openSupportUrl(url: String, name: String) {
                    // 在主线程打开客服链接
                    val targetContext = getContext() ?: return
                    Handler(targetContext.mainLooper).post {
                        try {
                            // Uri.parse does not validate the URL; an unusable value surfaces as
                            // an exception from startActivity, which the catch below handles.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            // NEW_TASK is required when startActivity is called from a context
                            // that is not an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Runs on the main thread because of the post above.
                            targetContext.startActivity(intent)
                            Logger.log("打開客服連結: $name - $url")
                        } catch (e: Exception) {
                            Logger.log("打開客服連結失敗: ${e.message}")
                            // Any exception from startActivity, such as no app able to handle the
                            // URL, ends in this toast instead of a crash.
                            showToast("無法打開客服連結")
                        }
                    }
                }
            }, "android")
            
            // 顯示錯誤頁面
            displayErrorPageWithDebugInfo(isInitialLoad, errorMessage, debugInfoPlaceholder)
            // The page first loads with debugInfoPlaceholder, and showErrorPageDebugInfo runs
            // afterwards. The page script's __setDebugInfo stores HTML that arrives before the
            // page is ready and writes it into #debug-info-content at DOMContentLoaded.
            scope.launch {
                showErrorPageDebugInfo(ctx)
            }
            
        }
    }
    

    // Builds the error page HTML for a failed load, with its debug details, and posts the load to the main thread.
    private fun displayErrorPageWithDebugInfo(isInitialLoad: Boolean, customMessage: String?, debugInfo: String) {
        // Initial-load failures get the label 切换线路 and their own subtitle, other failures get
        // 点击重试. In the page, handleRetry disables the button, waits 500 ms and calls
        // android.loadDefaultDomain. If the bridge is missing, it restores the label after 2000
        // ms.
        val buttonText = if (isInitialLoad) "切换线路" else "点击重试"
        // Only the subtitle and button label depend on isInitialLoad; the rest of the page is the
        // same.
        val subtitle = if (isInitialLoad) "初始线路连接失败" else "暂时无法访问，请稍后再试"
        // TextUtils.htmlEncode escapes &, <, >, quotes and apostrophes before the message is
        // inserted. Null gives a fixed default message, while an empty string gives an empty
        // message line.
        val customMessageSection = if (customMessage != null) {
            """
                        <div class="error-message">${TextUtils.htmlEncode(customMessage)}</div>
                    """
        } else {
            """
                        <div class="error-message">无法连接到服务器，请稍後重试</div>
                    """
        }

        // A Kotlin string template substitutes subtitle, message, debugInfo and buttonText.
        // errorPageDefenseScript is placed at the top of the head so that its location overrides
        // and console replacement take effect before the body scripts run. That property is
        // initialised during construction, after redirectDefenseScript, so it is set before any
        // page is built.
        val html = """
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>连接失败</title>
                ${errorPageDefenseScript}
                <style>
                    * {
                        margin: 0;
                        padding: 0;
                        box-sizing: border-box;
                    }

                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                        background: #ffffff;
                        min-height: 100vh;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        padding: 20px;
                        line-height: 1.6;
                    }

                    .error-container {
                        text-align: center;
                        padding: 40px 20px;
                        max-width: 90%;
                        width: 100%;
                        max-width: 400px;
                    }

                    .emoji-icon {
                        font-size: 80px;
                        margin-bottom: 24px;
                        display: inline-block;
                        animation: gentle-float 3s ease-in-out infinite;
                    }

                    @keyframes gentle-float {
                        0%, 100% { transform: translateY(0px); }
                        50% { transform: translateY(-8px); }
                    }

                    .title {
                        font-size: 24px;
                        color: #333333;
                        margin-bottom: 12px;
                        font-weight: 500;
                    }

                    .subtitle {
                        font-size: 16px;
                        color: #666666;
                        margin-bottom: 12px;
                        font-weight: 400;
                    }

                    .error-message {
                        font-size: 15px;
                        color: #dc3b40;
                        margin-bottom: 32px;
                        font-weight: 500;
                    }

                    /* 精致的详细信息区域 */
                    .details-section {
                        background: #f8f9fa;
                        border-radius: 12px;
                        padding: 24px;
                        margin-bottom: 32px;
                        text-align: left;
                        border: 1px solid #e9ecef;
                        box-shadow: 0 1px 3px rgba(0, 0, 0, 0.05);
                    }

                    .detail-item {
                        display: flex;
                        justify-content: space-between;
                        align-items: center;
                        padding: 12px 0;
                        font-size: 14px;
                        line-height: 1.5;
                        transition: background-color 0.2s ease;
                    }

                    .detail-item:hover {
                        background-color: rgba(220, 59, 64, 0.02);
                        border-radius: 6px;
                        margin: 0 -8px;
                        padding-left: 8px;
                        padding-right: 8px;
                    }

                    .detail-item:not(:last-child) {
                        border-bottom: 1px solid #f1f3f4;
                    }

                    .detail-label {
                        color: #6c757d;
                        font-weight: 500;
                        min-width: 75px;
                        flex-shrink: 0;
                    }

                    .detail-value {
                        color: #495057;
                        text-align: left;
                        font-family: -apple-system, BlinkMacSystemFont, 'SF Mono', Monaco, 'Cascadia Code', 'Roboto Mono', Consolas, 'Courier New', monospace;
                        font-size: 13px;
                        line-height: 1.4;
                    }

                    .retry-button {
                        background: linear-gradient(135deg, #dc3b40 0%, #c73235 100%);
                        color: white;
                        border: none;
                        padding: 16px 48px;
                        border-radius: 28px;
                        font-size: 16px;
                        font-weight: 600;
                        cursor: pointer;
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                        min-width: 160px;
                        letter-spacing: 0.5px;
                    }

                    .retry-button:hover {
                        transform: translateY(-2px);
                        box-shadow: 0 6px 20px rgba(220, 59, 64, 0.4);
                    }

                    .retry-button:active {
                        transform: translateY(-1px);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                    }

                    .retry-button:disabled {
                        opacity: 0.7;
                        cursor: not-allowed;
                        transform: none;
                    }

                    /* 加载动画 */
                    .loading {
                        display: inline-block;
                        width: 14px;
                        height: 14px;
                        border: 2px solid rgba(255, 255, 255, 0.3);
                        border-radius: 50%;
                        border-top-color: white;
                        animation: spin 1s linear infinite;
                        margin-right: 6px;
                    }

                    @keyframes spin {
                        to { transform: rotate(360deg); }
                    }

                    /* 响应式 */
                    @media (max-width: 480px) {
                        .error-container {
                            padding: 30px 15px;
                        }
                        
                        .emoji-icon {
                            font-size: 64px;
                        }
                        
                        .title {
                            font-size: 20px;
                        }
                        
                        .details-section {
                            padding: 20px;
                            border-radius: 10px;
                        }
                        
                        .detail-item {
                            flex-direction: column;
                            align-items: flex-start;
                            gap: 4px;
                            padding: 10px 0;
                        }
                        
                        .detail-item:hover {
                            background: none;
                            margin: 0;
                            padding: 10px 0;
                        }
                        
                        .detail-value {
                            text-align: left;
                            color: #495057;
                            font-size: 12px;
                            width: 100%;
                        }
                    }

                    /* 客服助手樣式 */
                    .support-assistant {
                        position: fixed;
                        bottom: 30px;
                        right: 30px;
                        z-index: 1000;
                        display: flex;
                        flex-direction: column;
                        align-items: flex-end;
                        pointer-events: none;
                    }
                    
                    .support-assistant > * {
                        pointer-events: auto;
                    }

                    .support-avatar {
                        width: 60px;
                        height: 60px;
                        background: linear-gradient(135deg, #5DADE2 0%, #3498DB 100%);
                        border-radius: 50%;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        cursor: pointer;
                        transition: transform 0.3s ease, box-shadow 0.3s ease;
                        box-shadow: 0 8px 25px rgba(93, 173, 226, 0.4);
                        position: relative;
                        -webkit-tap-highlight-color: transparent !important;
                        -webkit-user-select: none !important;
                        user-select: none !important;
                        outline: none !important;
                        border: none !important;
                        -webkit-appearance: none !important;
                        appearance: none !important;
                    }

                    .support-avatar:hover {
                        transform: scale(1.05);
                        box-shadow: 0 10px 30px rgba(93, 173, 226, 0.5);
                    }

                    .support-avatar.active {
                        transform: scale(0.95);
                    }

                    .avatar-face {
                        font-size: 28px;
                        transition: transform 0.3s ease;
                    }

                    .online-indicator {
                        position: absolute;
                        top: 4px;
                        right: 4px;
                        width: 16px;
                        height: 16px;
                        background: #4CAF50;
                        border: 3px solid white;
                        border-radius: 50%;
                        z-index: 2;
                    }

                    .chat-bubble {
                        position: absolute;
                        bottom: 80px;
                        right: 10px;
                        background: white;
                        color: #333333;
                        border: 1px solid #4a90e2;
                        padding: 14px 20px;
                        border-radius: 20px 20px 6px 20px;
                        box-shadow: 0 6px 20px rgba(74, 144, 226, 0.2);
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.4;
                        white-space: nowrap;
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        z-index: 1002;
                        max-width: 200px;
                        min-height: 44px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        -webkit-tap-highlight-color: transparent;
                        -webkit-user-select: none;
                        user-select: none;
                        backface-visibility: hidden;
                        will-change: transform, opacity;
                    }

                    .chat-bubble.hidden {
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(15px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                    }

                    .bubble-content {
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.3;
                        text-align: center;
                        position: relative;
                        z-index: 1;
                        transition: opacity 0.3s ease-in-out;
                        color: #333333;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }

                    .bubble-tail {
                        position: absolute;
                        bottom: -7px;
                        right: 22px;
                        width: 14px;
                        height: 14px;
                        background: white;
                        border-right: 1px solid #4a90e2;
                        border-bottom: 1px solid #4a90e2;
                        transform: rotate(45deg);
                        border-radius: 0 0 3px 0;
                        z-index: -1;
                    }

                    .overlay {
                        position: fixed;
                        top: 0;
                        left: 0;
                        width: 100%;
                        height: 100%;
                        background: transparent;
                        z-index: 998;
                        opacity: 0;
                        visibility: hidden;
                        transition: all 0.3s ease;
                        pointer-events: none;
                    }

                    .overlay.show {
                        opacity: 1;
                        visibility: visible;
                        pointer-events: auto;
                    }

                    .support-panel {
                        position: absolute;
                        bottom: 65px;
                        right: 20px;
                        width: 300px;
                        max-width: calc(100vw - 40px);
                        background: white;
                        border-radius: 16px;
                        box-shadow: 0 20px 60px rgba(0, 0, 0, 0.15);
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(20px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        border: 1px solid #e1e8ed;
                        z-index: 1000;
                        margin-bottom: 5px;
                        pointer-events: auto;
                        touch-action: manipulation;
                    }

                    .support-panel.show {
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) scale(1) translateZ(0);
                    }

                    .support-list {
                        max-height: 300px;
                        overflow-y: auto;
                        -webkit-overflow-scrolling: touch;
                        pointer-events: auto;
                        touch-action: pan-y;
                    }

                    .support-option {
                        width: 100%;
                        padding: 16px 20px;
                        border: none;
                        background: white;
                        text-align: left;
                        cursor: pointer;
                        transition: background-color 0.2s ease;
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        border-bottom: 1px solid #f0f3f7;
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                        font-size: 15px;
                        color: #333;
                        outline: none;
                        -webkit-tap-highlight-color: transparent;
                        user-select: none;
                    }

                    .support-option:last-child {
                        border-bottom: none;
                    }

                    .support-option:hover {
                        background-color: #f8f9fa;
                    }

                    .support-option:active {
                        background-color: #e9ecef;
                    }

                    .option-avatar {
                        width: 40px;
                        height: 40px;
                        border-radius: 50%;
                        background: linear-gradient(135deg, #5DADE2 0%, #3498DB 100%);
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        margin-right: 12px;
                        flex-shrink: 0;
                    }

                    .option-avatar-emoji {
                        font-size: 18px;
                    }

                    .option-info {
                        flex: 1;
                        min-width: 0;
                    }

                    .option-name {
                        font-size: 14px;
                        font-weight: 500;
                        color: #333333;
                        margin-bottom: 2px;
                        line-height: 1.3;
                    }

                    .option-status {
                        font-size: 11px;
                        color: #4CAF50;
                        display: flex;
                        align-items: center;
                        gap: 4px;
                        line-height: 1.2;
                    }

                    .status-dot {
                        width: 6px;
                        height: 6px;
                        border-radius: 50%;
                        background: #4CAF50;
                        animation: pulse 2s infinite;
                    }

                    @keyframes pulse {
                        0% { opacity: 1; }
                        50% { opacity: 0.5; }
                        100% { opacity: 1; }
                    }

                    .option-arrow {
                        width: 16px;
                        height: 16px;
                        color: #8899a6;
                        flex-shrink: 0;
                        margin-left: 8px;
                    }

                    .support-option.connecting .status-dot {
                        background: #FF9800;
                        animation: spin 1s linear infinite;
                    }

                    .loading-skeleton {
                        padding: 20px;
                    }

                    .skeleton-item {
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        padding: 16px 0;
                        margin-bottom: 8px;
                    }

                    .skeleton-avatar {
                        width: 32px;
                        height: 32px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 50%;
                        flex-shrink: 0;
                    }

                    .skeleton-info {
                        flex: 1;
                        display: flex;
                        flex-direction: column;
                        gap: 8px;
                    }

                    .skeleton-text {
                        height: 12px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 6px;
                    }

                    .skeleton-text.short {
                        width: 60%;
                    }

                    .panel-footer {
                        padding: 12px 20px;
                        border-top: 1px solid #f0f3f7;
                        text-align: center;
                    }

                    .footer-text {
                        font-size: 12px;
                        color: #8899a6;
                        line-height: 1.4;
                    }

                    @keyframes loading {
                        0% { background-position: 200% 0; }
                        100% { background-position: -200% 0; }
                    }

                    /* 手機端適配 */
                    @media (max-width: 480px) {
                        .support-assistant {
                            bottom: 20px;
                            right: 20px;
                        }
                        
                        .chat-bubble {
                            bottom: 75px;
                            right: 5px;
                            max-width: 160px;
                            padding: 12px 18px;
                            min-height: 40px;
                            border-radius: 18px 18px 5px 18px;
                        }
                        
                        .bubble-content {
                            font-size: 13px;
                            line-height: 1.2;
                        }
                        
                        .bubble-tail {
                            right: 18px;
                            width: 12px;
                            height: 12px;
                            bottom: -6px;
                        }
                        
                        .support-avatar {
                            width: 50px;
                            height: 50px;
                        }
                        
                        .avatar-face {
                            font-size: 24px;
                        }
                        
                        .support-panel {
                            width: calc(100vw - 40px);
                            max-width: 280px;
                            right: -10px;
                        }
                    }

                    /* 平板端適配 */
                    @media (min-width: 481px) and (max-width: 768px) {
                        .chat-bubble {
                            bottom: 75px;
                            right: 8px;
                            max-width: 190px;
                            font-size: 13px;
                        }
                    }
                </style>
            </head>
            <body>
                <div class="error-container">
                    <div class="emoji-icon">😟</div>
                    
                    <div class="title">连接失败</div>
                    <div class="subtitle">$subtitle</div>
                    
                    $customMessageSection
                    
                    <div class="details-section">
                        <div id="debug-info-content">
                            $debugInfo
                        </div>
                    </div>
                    
                    <button class="retry-button" onclick="handleRetry()">
                        <span id="buttonText">$buttonText</span>
                    </button>
                </div>

                <script>
                    function handleRetry() {
                        const button = document.querySelector('.retry-button');
                        const buttonText = button.querySelector('#buttonText');
                        
                        // 添加加载状态
                        buttonText.innerHTML = '<div class="loading"></div>正在切换...';
                        button.disabled = true;
                        
                        // 调用 Android 接口
                        setTimeout(() => {
                            if (typeof android !== 'undefined' && android.loadDefaultDomain) {
                                android.loadDefaultDomain();
                            } else {
                                // 开发环境模拟
                                setTimeout(() => {
                                    buttonText.innerHTML = '$buttonText';
                                    button.disabled = false;
                                }, 2000);
                            }
                        }, 500);
                    }

                    // 简单的触摸反馈
                    document.addEventListener('DOMContentLoaded', function() {
                        const button = document.querySelector('.retry-button');
                        
                        button.addEventListener('touchstart', function() {
                            if (!this.disabled) {
                                this.style.transform = 'scale(0.98)';
                            }
                        });
                        
                        button.addEventListener('touchend', function() {
                            this.style.transform = '';
                        });
                    });
                </script>
                
                <!-- 客服助手泡泡 -->
                <div class="support-assistant" id="supportAssistant">
                    <!-- 遮罩層 -->
                    <div class="overlay" id="overlay"></div>
                    
                    <!-- 對話泡泡 -->
                    <div class="chat-bubble" id="chatBubble">
                        <div class="bubble-content" id="bubbleContent">很高兴为您服务</div>
                        <div class="bubble-tail"></div>
                    </div>
                    
                    <!-- 客服選項面板 -->
                    <div class="support-panel" id="supportPanel">
                        <div class="support-list" id="supportList">
                            <!-- 載入骨架屏 -->
                            <div class="loading-skeleton" id="loadingSkeleton">
                                <div class="skeleton-item">
                                    <div class="skeleton-avatar"></div>
                                    <div class="skeleton-info">
                                        <div class="skeleton-text"></div>
                                        <div class="skeleton-text short"></div>
                                    </div>
                                </div>
                                <div class="skeleton-item">
                                    <div class="skeleton-avatar"></div>
                                    <div class="skeleton-info">
                                        <div class="skeleton-text"></div>
                                        <div class="skeleton-text short"></div>
                                    </div>
                                </div>
                            </div>
                        </div>
                        
                        <div class="panel-footer">
                            <div class="footer-text">24小时在线服务 • 平均响应时间 &lt; 30秒</div>
                        </div>
                    </div>
                    
                    <!-- 客服頭像按鈕 -->
                    <div class="support-avatar" id="supportAvatar">
                        <div class="avatar-face">👩‍💼</div>
                        <div class="online-indicator"></div>
                    </div>
                </div>
                
                <script>
                    // 客服助手相關變數
                    const chatMessages = [
                        "很高兴为您服务",
                        "我来协助您解决问题",
                        "点击联系客服",
                        "24小时在线服务",
                        "随时为您提供帮助"
                    ];
                    let currentMessageIndex = 0;
                    let isPanelOpen = false;
                    let isLoading = false;
                    let supportListCache = null;
                    let supportListLoaded = false;
                    let messageInterval;

                    function startMessageRotation() {
                        if (!isPanelOpen && !window.supportDisabled) {
                            messageInterval = setInterval(() => {
                                if (!isPanelOpen && !window.supportDisabled) {
                                    currentMessageIndex = (currentMessageIndex + 1) % chatMessages.length;
                                    const bubbleContent = document.getElementById('bubbleContent');
                                    if (bubbleContent) {
                                        bubbleContent.style.opacity = '0';
                                        setTimeout(() => {
                                            bubbleContent.textContent = chatMessages[currentMessageIndex];
                                            bubbleContent.style.opacity = '1';
                                        }, 150);
                                    }
                                }
                            }, 4000);
                        }
                    }

                    function stopMessageRotation() {
                        if (messageInterval) {
                            clearInterval(messageInterval);
                            messageInterval = null;
                        }
                    }

                    function showNoSupportAvailable() {
                        const chatBubble = document.getElementById('chatBubble');
                        const bubbleContent = document.getElementById('bubbleContent');
                        const avatarFace = document.querySelector('.avatar-face');
                        const supportAvatar = document.querySelector('.support-avatar');
                        const onlineIndicator = document.querySelector('.online-indicator');
                        
                        console.log('showNoSupportAvailable called');
                        
                        stopMessageRotation();
                        
                        if (window.noSupportInterval) {
                            clearInterval(window.noSupportInterval);
                        }
                        
                        if (avatarFace) {
                            avatarFace.textContent = '👩‍💼';
                            avatarFace.style.filter = 'grayscale(100%)';
                            avatarFace.style.opacity = '0.6';
                        }
                        
                        if (onlineIndicator) {
                            onlineIndicator.style.background = '#999999';
                            onlineIndicator.style.border = '3px solid white';
                            console.log('Status indicator updated to gray');
                        } else {
                            console.log('Online indicator not found');
                        }
                        
                        if (chatBubble && bubbleContent) {
                            const noSupportMessages = [
                                '暂无在线客服',
                                '稍后将为您服务',
                                '感谢您的耐心等待'
                            ];
                            let noSupportIndex = 0;
                            
                            bubbleContent.textContent = noSupportMessages[0];
                            chatBubble.style.opacity = '1';
                            chatBubble.style.visibility = 'visible';
                            chatBubble.classList.remove('hidden');
                            
                            const noSupportInterval = setInterval(() => {
                                noSupportIndex = (noSupportIndex + 1) % noSupportMessages.length;
                                bubbleContent.style.opacity = '0';
                                setTimeout(() => {
                                    bubbleContent.textContent = noSupportMessages[noSupportIndex];
                                    bubbleContent.style.opacity = '1';
                                }, 150);
                            }, 4000);
                            
                            window.noSupportInterval = noSupportInterval;
                        }
                        
                        if (supportAvatar) {
                            supportAvatar.style.cursor = 'not-allowed';
                            supportAvatar.style.opacity = '0.6';
                            supportAvatar.style.filter = 'grayscale(30%)';
                            supportAvatar.style.pointerEvents = 'none';
                            
                            const newAvatar = supportAvatar.cloneNode(true);
                            supportAvatar.parentNode.replaceChild(newAvatar, supportAvatar);
                            
                            console.log('Support avatar disabled completely');
                        }
                        
                        window.supportDisabled = true;
                        
                        const panel = document.getElementById('supportPanel');
                        const overlay = document.getElementById('overlay');
                        
                        if (panel) {
                            panel.classList.remove('show');
                            panel.style.pointerEvents = 'none';
                        }
                        
                        if (overlay) {
                            overlay.classList.remove('show');
                            overlay.style.pointerEvents = 'none';
                        }
                        
                        isPanelOpen = false;
                        
                        console.log("客服功能已完全禁用：暂无在线客服");
                    }

                    function toggleSupportPanel() {
                        if (window.supportDisabled) {
                            console.log("客服功能已禁用，無法開啟面板");
                            return false;
                        }
                        
                        if (isLoading) return false;
                        
                        if (!isPanelOpen) {
                            return openSupportPanel();
                        } else {
                            return closeSupportPanel();
                        }
                    }

                    function openSupportPanel() {
                        if (window.supportDisabled) {
                            console.log("客服已禁用，拒絕開啟面板");
                            return false;
                        }
                        
                        if (isPanelOpen) return false;
                        
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (avatar && avatar.style.pointerEvents === 'none') {
                            console.log("頭像已禁用指針事件，拒絕開啟面板");
                            return false;
                        }
                        
                        if (panel && avatar && overlay) {
                            if (chatBubble) {
                                chatBubble.classList.add('hidden');
                            }
                            stopMessageRotation();
                            
                            overlay.classList.add('show');
                            panel.classList.add('show');
                            avatar.classList.add('active');
                            isPanelOpen = true;
                            
                            if (supportListCache && supportListCache.length > 0) {
                                displaySupportOptions(supportListCache);
                            } else if (!supportListLoaded) {
                                loadSupportOptions();
                            }
                            return true;
                        }
                        return false;
                    }

                    function closeSupportPanel() {
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (panel && avatar && overlay) {
                            overlay.classList.remove('show');
                            panel.classList.remove('show');
                            avatar.classList.remove('active');
                            isPanelOpen = false;
                            
                            if (chatBubble && !window.supportDisabled) {
                                chatBubble.classList.remove('hidden');
                            }
                            startMessageRotation();
                        }
                    }

                    function preloadSupportList() {
                        if (supportListLoaded) return;
                        
                        supportListLoaded = true;
                        
                        if (typeof android !== 'undefined' && android.getSupportList) {
                            console.log('開始獲取客服列表...');
                            
                            android.getSupportList();
                            
                            setTimeout(() => {
                                if (!supportListCache || supportListCache.length === 0) {
                                    console.log("客服列表獲取超時或為空，顯示無客服狀態");
                                    showNoSupportAvailable();
                                }
                            }, 3000);
                        } else {
                            console.log("無法訪問Android接口，顯示無客服狀態");
                            setTimeout(() => {
                                showNoSupportAvailable();
                            }, 500);
                        }
                    }

                    function loadSupportOptions() {
                        if (supportListLoaded && supportListCache) {
                            displaySupportOptions(supportListCache);
                            return;
                        }
                        
                        isLoading = true;
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'block';
                        }
                        
                        setTimeout(() => {
                            if (typeof android !== 'undefined' && android.getSupportList) {
                                android.getSupportList();
                            } else {
                                console.log("Android interface not available");
                                isLoading = false;
                                if (loadingSkeleton) {
                                    loadingSkeleton.style.display = 'none';
                                }
                            }
                        }, 500);
                    }

                    function displaySupportOptions(supportData) {
                        const supportList = document.getElementById('supportList');
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        
                        console.log('displaySupportOptions called with data:', supportData);
                        
                        if (!supportData || supportData.length === 0) {
                            console.log('客服數據為空，顯示無客服狀態');
                            showNoSupportAvailable();
                            return;
                        }
                        
                        supportListCache = supportData;
                        
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'none';
                        }
                        
                        if (supportList) {
                            supportList.innerHTML = '';
                            
                            supportData.forEach((option, index) => {
                                const optionElement = createSupportOption(option, index);
                                supportList.appendChild(optionElement);
                            });
                        }
                        
                        isLoading = false;
                        console.log('成功顯示 ' + supportData.length + ' 個客服選項');
                    }

                    function createSupportOption(option, index) {
                        const button = document.createElement('button');
                        button.className = 'support-option';
                        button.setAttribute('data-url', option.linkUrl);

                        button.innerHTML = 
                            '<div class="option-avatar">' +
                                '<span class="option-avatar-emoji"></span>' +
                            '</div>' +
                            '<div class="option-info">' +
                                '<div class="option-name"></div>' +
                                '<div class="option-status">' +
                                    '<div class="status-dot"></div>' +
                                    '在线服务中' +
                                '</div>' +
                            '</div>' +
                            '<svg class="option-arrow" viewBox="0 0 24 24" fill="currentColor">' +
                                '<path d="M8.59,16.58L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.58Z"/>' +
                            '</svg>';

                        button.querySelector('.option-avatar-emoji').textContent = option.emoji || '👤';
                        button.querySelector('.option-name').textContent = String(option.name);

                        // 直接為按鈕添加點擊事件
                        button.addEventListener('click', function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            selectSupportOption(option.linkUrl, option.name);
                        });
                        
                        return button;
                    }

                    function selectSupportOption(url, name) {
                        console.log('选择客服:', name, url);
                        closeSupportPanel();
                        
                        if (typeof android !== 'undefined' && android.openSupportUrl) {
                            android.openSupportUrl(url, name);
                        } else {
                            window.open(url, '_blank');
                        }
                    }

                    // 初始化
                    document.addEventListener('DOMContentLoaded', function() {
                        const supportAvatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        
                        if (supportAvatar) {
                            supportAvatar.addEventListener('click', function(e) {
                                e.preventDefault();
                                e.stopPropagation();
                                toggleSupportPanel();
                            });
                            
                            supportAvatar.addEventListener('touchend', function(e) {
                                e.preventDefault();
                                e.stopPropagation();
                                toggleSupportPanel();
                            }, { passive: false });
                        }
                        
                        if (overlay) {
                            overlay.addEventListener('click', function(e) {
                                if (e.target === overlay) {
                                    closeSupportPanel();
                                }
                            });
                            
                            overlay.addEventListener('touchend', function(e) {
                                if (e.target === overlay) {
                                    closeSupportPanel();
                                }
                            }, { passive: false });
                        }
                        
                        // 預載入客服列表
                        setTimeout(() => {
                            preloadSupportList();
                        }, 1000);
                        
                        // 啟動消息輪播
                        setTimeout(() => {
                            startMessageRotation();
                        }, 2000);
                    });
                </script>
            </body>
            </html>
        """.trimIndent()

        // Posting makes the load run on the main thread whatever thread built the HTML. A null
        // base URL gives the page the about:blank origin, so the site's cookies and relative URLs
        // do not apply to it.
        Handler(webViewManager.getContext()!!.mainLooper).post {
            // loadDataWithBaseURL replaces whatever page is showing, including an earlier error
            // page.
            webViewManager.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /**
     * 顯示檢測頁面
     */
    internal fun showCheckingPage(current: Int = 0, total: Int = 0) {
        // Loads a progress page when a context exists, and does nothing otherwise. With total > 0
        // it shows "current/total", for example 3/12; otherwise it shows generic text. Each call
        // reloads the whole page, so the CSS animations restart on every update.
        webViewManager.getContext()?.let { ctx ->
            val html = """
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <style>
                    @keyframes signal-1 {
                        0%, 25% { opacity: 0.2; }
                        26%, 100% { opacity: 1; }
                    }
                    @keyframes signal-2 {
                        0%, 50% { opacity: 0.2; }
                        51%, 100% { opacity: 1; }
                    }
                    @keyframes signal-3 {
                        0%, 75% { opacity: 0.2; }
                        76%, 100% { opacity: 1; }
                    }
                    
                    @keyframes dot-pulse {
                        0% { opacity: 0.3; }
                        50% { opacity: 1; }
                        100% { opacity: 0.3; }
                    }
                    
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, sans-serif;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        height: 100vh;
                        margin: 0;
                        background: #ffffff;
                    }
                    
                    .container {
                        text-align: center;
                        padding: 40px 20px;
                    }
                    
                    .wifi-icon {
                        width: 120px;
                        height: 120px;
                        margin: 0 auto 32px;
                        position: relative;
                    }
                    
                    .wifi-icon svg {
                        width: 100%;
                        height: 100%;
                    }
                    
                    .signal-1 { animation: signal-1 1.5s ease-out infinite; }
                    .signal-2 { animation: signal-2 1.5s ease-out infinite; }
                    .signal-3 { animation: signal-3 1.5s ease-out infinite; }
                    
                    .title {
                        font-size: 20px;
                        color: #333333;
                        margin-bottom: 12px;
                        font-weight: 500;
                    }
                    
                    .message {
                        font-size: 15px;
                        color: #666666;
                        margin-bottom: 32px;
                        line-height: 1.5;
                    }
                    
                    .status-dots {
                        display: flex;
                        justify-content: center;
                        gap: 4px;
                    }
                    
                    .dot {
                        width: 6px;
                        height: 6px;
                        background: #2196F3;
                        border-radius: 50%;
                        opacity: 0.3;
                    }
                    
                    .dot:nth-child(1) { animation: dot-pulse 1s ease-in-out infinite; }
                    .dot:nth-child(2) { animation: dot-pulse 1s ease-in-out infinite 0.2s; }
                    .dot:nth-child(3) { animation: dot-pulse 1s ease-in-out infinite 0.4s; }
                </style>
            </head>
            <body>
                <div class="container">
                    <div class="wifi-icon">
                        <svg viewBox="0 0 24 24">
                            <!-- 最外圈信號 -->
                            <path class="signal-3" 
                                  d="M1 9l2 2c4.97-4.97 13.03-4.97 18 0l2-2C16.93 2.93 7.08 2.93 1 9z" 
                                  fill="#2196F3"/>
                            <!-- 中間信號 -->
                            <path class="signal-2" 
                                  d="M5 13l2 2c2.76-2.76 7.24-2.76 10 0l2-2C15.14 9.14 8.87 9.14 5 13z" 
                                  fill="#2196F3"/>
                            <!-- 最內圈信號 -->
                            <path class="signal-1" 
                                  d="M9 17l3 3 3-3c-1.65-1.66-4.34-1.66-6 0z" 
                                  fill="#2196F3"/>
                        </svg>
                    </div>
                    <div class="title">线路检测中</div>
                    
                    ${if (total > 0) "<div class='message'>正在检测可用线路：$current/$total</div>" else "<div class=\"message\">正在检测可用线路...</div>"}
                    <div class="status-dots">
                        <div class="dot"></div>
                        <div class="dot"></div>
                        <div class="dot"></div>
                    </div>
                </div>
            </body>
            </html>
        """.trimIndent()
            // Posted to the main looper, because callers may be off the main thread when reporting
            // progress.
            Handler(ctx.mainLooper).post {
                // Uses the same null base URL and UTF-8 encoding as the error pages.
                webViewManager.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        }
    }
    
    /**
     * 顯示提示訊息
     */
    internal fun showToast(message: String) {
        // Does nothing without a context. Toast.makeText needs a thread with a Looper, and every
        // caller in this class reaches it on Main, directly or through a posted Handler.
        webViewManager.getContext()?.let { ctx ->
            val toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT)
            // Top-centre, offset 150 pixels down. From Android 11, setGravity is ignored for text
            // toasts in apps targeting API 30 or higher.
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 150)
            // Uses LENGTH_SHORT, so toasts shown close together queue one after another.
            toast.show()
        }
    }
    
    /**
     * 檢查域名是否可用（錯誤處理器使用統一的雙重驗證）
     */
    internal suspend fun checkDomainAvailability(domain: String): Boolean {
        // No context gives false, so the handleApiError pre-check then records every domain as
        // unavailable, and handleInitialLoad moves on to the search.
        val ctx = getContext() ?: return false
        
        // Logged before the check, so a slow verification is visible in the log.
        Logger.log("📱 錯誤處理器統一使用雙重驗證: $domain")
        
        // 使用 DomainHealthChecker 進行雙重驗證
        val healthChecker = DomainManager.getInstance().healthChecker
        // The result has two flags, isAvailable and hasValidContent. Example: a domain that
        // answers but whose content check fails returns false, and callers treat it as down.
        val result = healthChecker.dualVerificationCheck(ctx, domain)
        
        // Both flags are logged, so a content failure can be told apart from an unreachable
        // domain.
        Logger.log("✅ WebViewErrorHandler 檢查結果: 域名=$domain, 可用=${result.isAvailable}, 內容有效=${result.hasValidContent}")
        
        // 必須同時滿足可用性和內容驗證
        return result.isAvailable && result.hasValidContent
    }
    /**
     * 执行完整的域名检查
     */
    internal suspend fun performFullDomainCheck() {
        // Unlike performDomainCheck, this probes the whole list including the current domain,
        // reports progress, refreshes an empty list first, and does not mark anything unavailable
        // itself. A null current domain is passed to the callbacks as an empty string.
        withContext(Dispatchers.Main) {
            // Exceptions anywhere below, including a null context at the !!, end in the plain
            // error page.
            try {
                // The same toast text as performDomainCheck is shown at the start.
                showToast("检测到当前线路不稳定")

                // The manager is read once and used for the list, the refresh and both callbacks.
                val domainManager = DomainManager.getInstance()

                // Get current domain for logging
                val currentFailedDomain = domainManager.getCurrentDomain()

                // Get the current domain list - ensure it's not empty
                var currentDomains = domainManager.getDomains()
                // If the list is still empty after the refresh, the search runs on an empty list
                // and the no-result path follows.
                if (currentDomains.isEmpty()) {
                    Logger.log("域名列表為空，嘗試重新獲取")

                    // Refresh the domain list off the main thread
                    withContext(Dispatchers.IO) {
                        // The refresh runs on IO, and this coroutine suspends until it finishes.
                        domainManager.forceUpdateDomainList()
                    }

                    // Get the updated list
                    currentDomains = domainManager.getDomains()
                }

                // 統一檢測所有域名，優化機制
                val totalDomains = currentDomains.size
                // The count logged is taken after any refresh.
                Logger.log("🔄 手動切換線路：檢測所有域名，使用三階段檢測 (${totalDomains}個域名)")
                Logger.log("📋 錯誤畫面策略：包含當前域名重新評估（用戶手動觸發，可能是暫時性問題）")

                // 記錄優化說明
                Logger.log("📋 手動切換優化機制：")
                Logger.log("   - 三階段檢測：HTTP連通性 → CNAME驗證 → WebView內容檢查")
                Logger.log("   - 找到即停：發現第一個有效域名立即切換，避免不必要的檢測")
                Logger.log("   - 批量並發：每批10個域名，防止網絡攻擊行為")

                // The context is read once and reused for the retry probe.
                val context = webViewManager.getContext()
                // The third argument is a PerformFullDomainCheckProgress reference. The fourth is
                // a DomainDetectionCallback object passed directly rather than as an ::invoke
                // reference, built with the current domain or "".
                val detectionResult = DomainDetectionHelper.findAvailableDomainWithStats(
                    context!!,
                    currentDomains,
                    PerformFullDomainCheckProgress(this@WebViewErrorHandler)::invoke,
                    // 找到可用域名時切換
                    DomainDetectionCallback(this@WebViewErrorHandler, currentFailedDomain.orEmpty(), domainManager)
                )

                // A non-null bestDomain ends the block without a page; the work on success is left
                // to the callback passed in.
                if (detectionResult.bestDomain == null) {
                    // Reached when the full-list probe found nothing.
                    Logger.log("❌ 所有域名檢查完畢，沒有找到可用域名，嘗試 Bootstrap 降級策略")

                    // 嘗試 Bootstrap 降級：使用更新後的域名結構重新檢測
                    val bootstrapSuccess = triggerBootstrapFallback()

                    // True means the bootstrap call succeeded and a second probe follows.
                    if (bootstrapSuccess) {
                        // Logged before the retry starts.
                        Logger.log("✅ Bootstrap 獲取域名列表成功，使用原有流程重新檢測...")

                        // 重新獲取更新後的域名列表
                        val updatedDomains = domainManager.getDomains()
                        // The retry probes the re-read list with a BootstrapRetryCallback and no
                        // progress reporting.
                        val retryResult = DomainDetectionHelper.findAvailableDomainWithStats(
                            context!!,
                            updatedDomains,
                            null, // 不需要進度回調
                            // 應用 Bootstrap 策略的檢測：找到可用域名時切換
                            BootstrapRetryCallback(this@WebViewErrorHandler, currentFailedDomain.orEmpty(), domainManager)
                        )

                        // return@withContext leaves the withContext block and, with it, the whole
                        // method.
                        if (retryResult.bestDomain != null) {
                            return@withContext // 成功找到域名，直接返回
                        }

                        // Reached when the retry also found nothing.
                        Logger.log("❌ Bootstrap 域名也全部檢測失敗，顯示錯誤頁面")
                        // Toast and page come from the retry result.
                        showToast("暂无可用线路")
                        showEnhancedErrorPage(retryResult)
                    } else {
                        // Bootstrap failed, so the page uses the first probe's result.
                        showToast("暂无可用线路")
                        Logger.log("❌ Bootstrap 降級也失敗，顯示錯誤頁面")
                        showEnhancedErrorPage(detectionResult)
                    }
                }
            } catch (error: Exception) {
                // The log and the page both show the exception message.
                Logger.log("域名检查失败: ${error.message}")
                // Named arguments are used here, while performDomainCheck passes the same values
                // by position.
                showErrorPage(isInitialLoad = false, errorMessage = "检查线路失败: ${error.message}")
            }
        }
    }

    /**
     * 顯示增強的錯誤頁面
     */
    private fun showEnhancedErrorPage(result: DomainDetectionHelper.DomainDetectionResult) {
        // The flag and the script stop run even without a context; the bridge and the page are
        // then skipped.
        isShowingErrorPage = true
        // Stopping the current page's scripts first keeps them from running alongside the error
        // page load.
        webViewManager.stopAndKillJs()

        // Without a context no bridge is registered and no page is shown.
        val context = webViewManager.getContext() ?: return

        // 添加 JavaScript 介面
        webViewManager.addJsInterface(object {
            // Same bridge as in showErrorPage, registered again under "android" before
            // displayEnhancedErrorPage posts the load, so the new page can find it.
            @JavascriptInterface
            fun loadDefaultDomain() {
                // Each bridge method re-reads the context instead of capturing the one read above.
                val currentContext = getContext() ?: return
                // The post moves off the WebView bridge thread onto the main thread.
                Handler(currentContext.mainLooper).post {
                    scope.launch {
                        // Called by full name because this object declares a member of the same
                        // name.
                        com.fennolio.global_android.web.loadDefaultDomain(this@WebViewErrorHandler)
                    }
                }
            }

            @JavascriptInterface
            fun getSupportList() {
                // Returns without doing anything if the context is gone.
                val currentContext = getContext() ?: return
                // Posted to the main looper before the coroutine launch, as in the other bridge
                // methods.
                Handler(currentContext.mainLooper).post {
                    scope.launch {
                        // The list is handed off to the package-level loadSupportOptions; nothing
                        // is returned to the page from here.
                        loadSupportOptions(currentContext, this@WebViewErrorHandler)
                    }
                }
            }

            @JavascriptInterface
            fun openSupportUrl(url: String, name: String) {
                // A missing context also silently ignores the page's request.
                val currentContext = getContext() ?: return
                Handler(currentContext.mainLooper).post {
                    try {
                        val intent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        // Runs on the main thread through the post; NEW_TASK allows a non-Activity
                        // context.
                        currentContext.startActivity(intent)
                        Logger.log("打開客服連結: $name - $url")
                    } catch (e: Exception) {
                        Logger.log("打開客服連結失敗: ${e.message}")
                        // Exceptions from startActivity end in this toast rather than a crash.
                        showToast("無法打開客服連結")
                    }
                }
            }
        }, "android")

        // 顯示增強的錯誤頁面
        displayEnhancedErrorPage(result, debugInfoPlaceholder)

        // 啟動錯誤頁面監控
        scope.launch {
            // Debug details arrive after the page was loaded with the placeholder; the page's
            // __setDebugInfo keeps them until the DOM is ready.
            showEnhancedErrorDebugInfo(context)
        }
    }


    // Both error pages embed the redirect guard that fills the debug block, then the security script.
    private val errorPageDefenseScript: String = redirectDefenseScript + """
        <script>
        // 安全防护配置
        const DEBUG_MODE = false; // 生产环境设为false，调试时设为true
        const ENABLE_SECURITY_FEATURES = !DEBUG_MODE;
        
        // 安全日志函数
        function securityLog(level, message) {
            if (DEBUG_MODE) {
                const timestamp = new Date().toISOString();
                const logMessage = `[${'$'}{timestamp}] ${'$'}{level} ${'$'}{message}`;
                if (level === 'ERROR') {
                    console.error(logMessage);
                } else if (level === 'WARN') {
                    console.warn(logMessage);
                } else {
                    console.log(logMessage);
                }
            }
        }
        
        // 在所有日志方法调用时添加前缀
        const addPrefixToLog = function(originalMethod) {
            return function(...args) {
                originalMethod(...args);
                const timestamp = new Date().toISOString();
                if (DEBUG_MODE) {
                    console.log(`[${'$'}{timestamp}] ${'$'}{originalMethod.name}:`, ...args);
                }
            };
        };
        
        // 增强调试信息隐藏
        if (ENABLE_SECURITY_FEATURES) {
            // 禁用开发者工具快捷键
            document.addEventListener('keydown', function(e) {
                if (e.key === 'F12' || 
                    ((e.ctrlKey || e.metaKey) && e.shiftKey && (e.key === 'I' || e.key === 'C')) ||
                    ((e.ctrlKey || e.metaKey) && e.key === 'U')) {
                    e.preventDefault();
                    if (DEBUG_MODE) {
                        console.log('🚫 [SECURITY] 开发者工具访问被阻止');
                    }
                    return false;
                }
            });
            
            // 检测开发者工具打开状态
            let devtools = {open: false, orientation: null};
            const threshold = 160;
            
            function checkDevTools() {
                if (window.outerHeight - window.innerHeight > threshold || 
                    window.outerWidth - window.innerWidth > threshold) {
                    if (!devtools.open) {
                        devtools.open = true;
                        if (DEBUG_MODE) {
                            console.error('🚫 [SECURITY] 检测到开发者工具，页面即将重定向');
                        }
                        location.href = 'about:blank';
                    }
                } else {
                    devtools.open = false;
                }
            }
            
            // 监听窗口大小变化
            window.addEventListener('resize', checkDevTools);
            
            // 定期检查
            setInterval(checkDevTools, 500);
        }
        
        // 禁用右键上下文菜单
        if (DEBUG_MODE) {
            // 开发模式：允许右键菜单用于调试
            console.log('🚫 [SECURITY] 调试模式：右键菜单和选择功能已启用');
        } else {
            // 生产模式：禁用右键菜单和选择功能
            document.addEventListener('contextmenu', function(e) {
                e.preventDefault();
                return false;
            });
            
            // 禁用文本选择和拖拽
            document.addEventListener('selectstart', function(e) {
                e.preventDefault();
                return false;
            });
            
            document.addEventListener('dragstart', function(e) {
                e.preventDefault();
                return false;
            });
        }
        
        // 覆盖常用的控制台方法
        const noop = function() {};
        const secureConsole = {
            log: DEBUG_MODE ? addPrefixToLog(console.log.bind(console)) : noop,
            error: DEBUG_MODE ? addPrefixToLog(console.error.bind(console)) : noop,
            warn: DEBUG_MODE ? addPrefixToLog(console.warn.bind(console)) : noop,
            info: DEBUG_MODE ? addPrefixToLog(console.info.bind(console)) : noop,
            debug: DEBUG_MODE ? addPrefixToLog(console.debug.bind(console)) : noop,
            trace: DEBUG_MODE ? addPrefixToLog(console.trace.bind(console)) : noop,
            table: DEBUG_MODE ? addPrefixToLog(console.table.bind(console)) : noop,
            group: DEBUG_MODE ? addPrefixToLog(console.group.bind(console)) : noop,
            groupEnd: DEBUG_MODE ? addPrefixToLog(console.groupEnd.bind(console)) : noop,
            time: DEBUG_MODE ? addPrefixToLog(console.time.bind(console)) : noop,
            timeEnd: DEBUG_MODE ? addPrefixToLog(console.timeEnd.bind(console)) : noop,
            count: DEBUG_MODE ? addPrefixToLog(console.count.bind(console)) : noop,
            assert: DEBUG_MODE ? addPrefixToLog(console.assert.bind(console)) : noop,
            clear: DEBUG_MODE ? (() => console.log('🧹 [DEBUG] 控制台已清空')) : noop
        };
        
        if (ENABLE_SECURITY_FEATURES) {
            // 完全覆盖window.console对象
            Object.defineProperty(window, 'console', {
                value: secureConsole,
                writable: false,
                configurable: false
            });
            
            if (DEBUG_MODE) {
                console.log('🔒 [SECURITY] 安全防护已启用，控制台日志已被隐藏');
            }
        }
        
        // Android调用安全接口
        window.secureAndroid = {
            // 导航方法
            loadDefaultDomain: function() {
                securityLog('INFO', '调用加载默认域名');
                if (typeof android !== 'undefined' && android.loadDefaultDomain) {
                    try {
                        return android.loadDefaultDomain();
                    } catch (error) {
                        securityLog('ERROR', `Android加载默认域名失败: ${'$'}{error.message}`);
                    }
                } else {
                    securityLog('ERROR', 'Android接口或方法不可用');
                }
                return false;
            },
            
            // 客服系统方法
            getSupportList: function(callback) {
                securityLog('INFO', '调用获取客服列表');
                if (typeof android !== 'undefined' && android.getSupportList) {
                    try {
                        const result = android.getSupportList();
                        securityLog('DEBUG', `客服列表获取成功，长度: ${'$'}{result?.length || 0}`);
                        return result;
                    } catch (error) {
                        securityLog('ERROR', `获取客服列表失败: ${'$'}{error.message}`);
                        return null;
                    }
                } else {
                    securityLog('WARN', 'Android接口不可用，安全模式');
                    return null;
                }
            },
            
            openSupportUrl: function(url, name) {
                securityLog('INFO', `调用打开客服链接: ${'$'}{url}`);
                if (typeof android !== 'undefined' && android.openSupportUrl) {
                    try {
                        return android.openSupportUrl(url, name);
                    } catch (error) {
                        securityLog('ERROR', `打开客服链接失败: ${'$'}{error.message}`);
                        return null;
                    }
                } else {
                    securityLog('ERROR', 'Android接口或方法不可用');
                    return null;
                }
            }
        };
        </script>
        """.trimIndent()

    // Builds the error page from the domain detection result and loads it on the main thread.
    private fun displayEnhancedErrorPage(result: DomainDetectionHelper.DomainDetectionResult, debugInfo: String) {
        // Only the total, hijacked and blocked counts from the result are shown. bestDomain,
        // availableDomains, normalDomains and validDomains are not displayed. The debugInfo passed
        // in is always debugInfoPlaceholder in this class.
        val totalDomains = result.totalDomains
        val hijackedDomains = result.hijackedDomains
        val blockedDomains = result.blockedDomains

        // The counts are inserted as plain integers. The page script rotates a bubble message
        // every 4000 ms and preloads the support list after 1000 ms. With an empty list it shows
        // the no-support state, which replaces the avatar with a cloneNode copy; the copy drops
        // the avatar's click and touch listeners. The security script, with DEBUG_MODE false,
        // replaces window.console with no-ops and blocks context menu, selection and drag.
        val html = """
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>连接失败</title>
                $errorPageDefenseScript
                <style>
                    * {
                        margin: 0;
                        padding: 0;
                        box-sizing: border-box;
                    }

                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                        background: #ffffff;
                        min-height: 100vh;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        padding: 20px;
                        line-height: 1.6;
                    }

                    .error-container {
                        text-align: center;
                        padding: 40px 20px;
                        max-width: 90%;
                        width: 100%;
                        max-width: 400px;
                    }

                    .emoji-icon {
                        font-size: 80px;
                        margin-bottom: 24px;
                        display: inline-block;
                        animation: gentle-float 3s ease-in-out infinite;
                    }

                    @keyframes gentle-float {
                        0%, 100% { transform: translateY(0px); }
                        50% { transform: translateY(-8px); }
                    }

                    .title {
                        font-size: 24px;
                        color: #333333;
                        margin-bottom: 12px;
                        font-weight: 500;
                    }

                    .subtitle {
                        font-size: 16px;
                        color: #666666;
                        margin-bottom: 12px;
                        font-weight: 400;
                    }

                    .error-message {
                        font-size: 15px;
                        color: #dc3b40;
                        margin-bottom: 32px;
                        font-weight: 500;
                    }

                    /* 精致的详细信息区域 */
                    .details-section {
                        background: #f8f9fa;
                        border-radius: 12px;
                        padding: 24px;
                        margin-bottom: 32px;
                        text-align: left;
                        border: 1px solid #e9ecef;
                        box-shadow: 0 1px 3px rgba(0, 0, 0, 0.05);
                    }

                    /* 统计信息布局 */
                    .stats-grid {
                        display: grid;
                        grid-template-columns: repeat(3, 1fr);
                        gap: 10px;
                        margin-bottom: 20px;
                    }

                    .stat-item {
                        padding: 18px 8px;
                        border-radius: 6px;
                        text-align: center;
                        min-height: 90px;
                        display: flex;
                        flex-direction: column;
                        justify-content: center;
                    }

                    .stat-number {
                        font-size: 32px;
                        font-weight: 600;
                        color: #dc3b40;
                        margin-bottom: 8px;
                        line-height: 1;
                        letter-spacing: -0.5px;
                    }

                    .stat-label {
                        font-size: 14px;
                        color: #6c757d;
                        line-height: 1.2;
                        font-weight: 500;
                    }

                    .detail-item {
                        display: flex;
                        justify-content: space-between;
                        align-items: center;
                        padding: 12px 0;
                        font-size: 14px;
                        line-height: 1.5;
                        transition: background-color 0.2s ease;
                    }

                    .detail-item:hover {
                        background-color: rgba(220, 59, 64, 0.02);
                        border-radius: 6px;
                        margin: 0 -8px;
                        padding-left: 8px;
                        padding-right: 8px;
                    }

                    .detail-item:not(:last-child) {
                        border-bottom: 1px solid #f1f3f4;
                    }

                    .detail-label {
                        color: #6c757d;
                        font-weight: 500;
                        min-width: 75px;
                        flex-shrink: 0;
                    }

                    .detail-value {
                        color: #495057;
                        text-align: right;
                        font-family: -apple-system, BlinkMacSystemFont, 'SF Mono', Monaco, 'Cascadia Code', 'Roboto Mono', Consolas, 'Courier New', monospace;
                        font-size: 13px;
                        line-height: 1.4;
                    }

                    /* 建议操作区域 */
                    .suggestions-section {
                        margin-top: 20px;
                        padding-top: 20px;
                        border-top: 1px solid #e9ecef;
                    }

                    .suggestions-title {
                        font-size: 14px;
                        color: #495057;
                        font-weight: 600;
                        margin-bottom: 12px;
                    }

                    .suggestion-item {
                        font-size: 13px;
                        color: #6c757d;
                        margin-bottom: 8px;
                        line-height: 1.4;
                    }

                    .suggestion-item:last-child {
                        margin-bottom: 0;
                    }

                    .retry-button {
                        background: linear-gradient(135deg, #dc3b40 0%, #c73235 100%);
                        color: white;
                        border: none;
                        padding: 16px 48px;
                        border-radius: 28px;
                        font-size: 16px;
                        font-weight: 600;
                        cursor: pointer;
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                        min-width: 160px;
                        letter-spacing: 0.5px;
                    }

                    .retry-button:hover {
                        transform: translateY(-2px);
                        box-shadow: 0 6px 20px rgba(220, 59, 64, 0.4);
                    }

                    .retry-button:active {
                        transform: translateY(-1px);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                    }

                    .retry-button:disabled {
                        opacity: 0.7;
                        cursor: not-allowed;
                        transform: none;
                    }

                    .loading {
                        display: inline-block;
                        width: 14px;
                        height: 14px;
                        border: 2px solid rgba(255, 255, 255, 0.3);
                        border-radius: 50%;
                        border-top-color: white;
                        animation: spin 1s linear infinite;
                        margin-right: 6px;
                    }

                    @keyframes spin {
                        to { transform: rotate(360deg); }
                    }

                    /* 响应式 */
                    @media (max-width: 480px) {
                        .error-container {
                            padding: 30px 15px;
                        }
                        
                        .emoji-icon {
                            font-size: 64px;
                        }
                        
                        .title {
                            font-size: 20px;
                        }
                        
                        .details-section {
                            padding: 20px;
                            border-radius: 10px;
                        }
                        
                        .stats-grid {
                            gap: 8px;
                        }
                        
                        .stat-item {
                            padding: 16px 6px;
                            min-height: 80px;
                        }
                        
                        .stat-number {
                            font-size: 28px;
                            letter-spacing: -0.3px;
                        }
                        
                        .stat-label {
                            font-size: 13px;
                        }
                        
                        .detail-item {
                            flex-direction: column;
                            align-items: flex-start;
                            gap: 4px;
                            padding: 10px 0;
                        }
                        
                        .detail-item:hover {
                            background: none;
                            margin: 0;
                            padding: 10px 0;
                        }
                        
                        .detail-value {
                            text-align: left;
                            color: #495057;
                            font-size: 12px;
                            width: 100%;
                        }
                    }

                    /* 超小屏幕适配 */
                    @media (max-width: 320px) {
                        .stats-grid {
                            grid-template-columns: 1fr;
                            gap: 6px;
                        }
                        
                        .stat-item {
                            min-height: 75px;
                            padding: 16px 8px;
                        }
                        
                        .stat-number {
                            font-size: 26px;
                            letter-spacing: -0.3px;
                        }
                    }

                    /* 客服助手樣式 */
                    .support-assistant {
                        position: fixed;
                        bottom: 30px;
                        right: 30px;
                        z-index: 1000;
                        display: flex;
                        flex-direction: column;
                        align-items: flex-end;
                        pointer-events: none;
                    }
                    
                    .support-assistant > * {
                        pointer-events: auto;
                    }

                    .support-avatar {
                        width: 60px;
                        height: 60px;
                        background: linear-gradient(135deg, #5DADE2 0%, #3498DB 100%);
                        border-radius: 50%;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        cursor: pointer;
                        transition: transform 0.3s ease, box-shadow 0.3s ease;
                        box-shadow: 0 8px 25px rgba(93, 173, 226, 0.4);
                        position: relative;
                        -webkit-tap-highlight-color: transparent !important;
                        -webkit-user-select: none !important;
                        user-select: none !important;
                        outline: none !important;
                        border: none !important;
                        -webkit-appearance: none !important;
                        appearance: none !important;
                    }

                    .support-avatar:hover {
                        transform: scale(1.05);
                        box-shadow: 0 10px 30px rgba(93, 173, 226, 0.5);
                    }

                    .support-avatar.active {
                        transform: scale(0.95);
                    }

                    .avatar-face {
                        font-size: 28px;
                        transition: transform 0.3s ease;
                    }

                    .online-indicator {
                        position: absolute;
                        top: 4px;
                        right: 4px;
                        width: 16px;
                        height: 16px;
                        background: #4CAF50;
                        border: 3px solid white;
                        border-radius: 50%;
                        z-index: 2;
                    }

                    .chat-bubble {
                        position: absolute;
                        bottom: 80px;
                        right: 10px;
                        background: white;
                        color: #333333;
                        border: 1px solid #4a90e2;
                        padding: 14px 20px;
                        border-radius: 20px 20px 6px 20px;
                        box-shadow: 0 6px 20px rgba(74, 144, 226, 0.2);
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.4;
                        white-space: nowrap;
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        z-index: 1002;
                        max-width: 200px;
                        min-height: 44px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        -webkit-tap-highlight-color: transparent;
                        -webkit-user-select: none;
                        user-select: none;
                        backface-visibility: hidden;
                        will-change: transform, opacity;
                    }

                    .chat-bubble.hidden {
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(15px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                    }

                    .bubble-content {
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.3;
                        text-align: center;
                        position: relative;
                        z-index: 1;
                        transition: opacity 0.3s ease-in-out;
                        color: #333333;
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }

                    .bubble-tail {
                        position: absolute;
                        bottom: -7px;
                        right: 22px;
                        width: 14px;
                        height: 14px;
                        background: white;
                        border-right: 1px solid #4a90e2;
                        border-bottom: 1px solid #4a90e2;
                        transform: rotate(45deg);
                        border-radius: 0 0 3px 0;
                        z-index: -1;
                    }

                    .overlay {
                        position: fixed;
                        top: 0;
                        left: 0;
                        width: 100%;
                        height: 100%;
                        background: transparent;
                        z-index: 998;
                        opacity: 0;
                        visibility: hidden;
                        transition: all 0.3s ease;
                        pointer-events: none;
                    }

                    .overlay.show {
                        opacity: 1;
                        visibility: visible;
                        pointer-events: auto;
                    }

                    .support-panel {
                        position: absolute;
                        bottom: 65px;
                        right: 20px;
                        width: 300px;
                        max-width: calc(100vw - 40px);
                        background: white;
                        border-radius: 16px;
                        box-shadow: 0 20px 60px rgba(0, 0, 0, 0.15);
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(20px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        border: 1px solid #e1e8ed;
                        z-index: 1000;
                        margin-bottom: 5px;
                        pointer-events: auto;
                        touch-action: manipulation;
                    }

                    .support-panel.show {
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) scale(1) translateZ(0);
                    }

                    .support-list {
                        max-height: 300px;
                        overflow-y: auto;
                        -webkit-overflow-scrolling: touch;
                        pointer-events: auto;
                        touch-action: pan-y;
                    }

                    .support-option {
                        width: 100%;
                        padding: 16px 20px;
                        border: none;
                        background: white;
                        text-align: left;
                        cursor: pointer;
                        transition: background-color 0.2s ease;
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        border-bottom: 1px solid #f0f3f7;
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', sans-serif;
                        font-size: 15px;
                        color: #333;
                        outline: none;
                        -webkit-tap-highlight-color: transparent;
                        user-select: none;
                    }

                    .support-option:last-child {
                        border-bottom: none;
                    }

                    .support-option:hover {
                        background-color: #f8f9fa;
                    }

                    .support-option:active {
                        background-color: #e9ecef;
                    }

                    .option-avatar {
                        width: 40px;
                        height: 40px;
                        border-radius: 50%;
                        background: linear-gradient(135deg, #5DADE2 0%, #3498DB 100%);
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        margin-right: 12px;
                        flex-shrink: 0;
                    }

                    .option-avatar-emoji {
                        font-size: 18px;
                    }

                    .option-info {
                        flex: 1;
                        min-width: 0;
                    }

                    .option-name {
                        font-size: 14px;
                        font-weight: 500;
                        color: #333333;
                        margin-bottom: 2px;
                        line-height: 1.3;
                    }

                    .option-status {
                        font-size: 11px;
                        color: #4CAF50;
                        display: flex;
                        align-items: center;
                        gap: 4px;
                        line-height: 1.2;
                    }

                    .status-dot {
                        width: 6px;
                        height: 6px;
                        border-radius: 50%;
                        background: #4CAF50;
                        animation: pulse 2s infinite;
                    }

                    @keyframes pulse {
                        0% { opacity: 1; }
                        50% { opacity: 0.5; }
                        100% { opacity: 1; }
                    }

                    .option-arrow {
                        width: 16px;
                        height: 16px;
                        color: #8899a6;
                        flex-shrink: 0;
                        margin-left: 8px;
                    }

                    .support-option.connecting .status-dot {
                        background: #FF9800;
                        animation: spin 1s linear infinite;
                    }

                    .loading-skeleton {
                        padding: 20px;
                    }

                    .skeleton-item {
                        display: flex;
                        align-items: center;
                        gap: 12px;
                        padding: 16px 0;
                        margin-bottom: 8px;
                    }

                    .skeleton-avatar {
                        width: 32px;
                        height: 32px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 50%;
                        flex-shrink: 0;
                    }

                    .skeleton-info {
                        flex: 1;
                        display: flex;
                        flex-direction: column;
                        gap: 8px;
                    }

                    .skeleton-text {
                        height: 12px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 6px;
                    }

                    .skeleton-text.short {
                        width: 60%;
                    }

                    .panel-footer {
                        padding: 12px 20px;
                        border-top: 1px solid #f0f3f7;
                        text-align: center;
                    }

                    .footer-text {
                        font-size: 12px;
                        color: #8899a6;
                        line-height: 1.4;
                    }

                    @keyframes loading {
                        0% { background-position: 200% 0; }
                        100% { background-position: -200% 0; }
                    }

                    /* 手機端適配 */
                    @media (max-width: 480px) {
                        .support-assistant {
                            bottom: 20px;
                            right: 20px;
                        }
                        
                        .chat-bubble {
                            bottom: 75px;
                            right: 5px;
                            max-width: 160px;
                            padding: 12px 18px;
                            min-height: 40px;
                            border-radius: 18px 18px 5px 18px;
                        }
                        
                        .bubble-content {
                            font-size: 13px;
                            line-height: 1.2;
                        }
                        
                        .bubble-tail {
                            right: 18px;
                            width: 12px;
                            height: 12px;
                            bottom: -6px;
                        }
                        
                        .support-avatar {
                            width: 50px;
                            height: 50px;
                        }
                        
                        .avatar-face {
                            font-size: 24px;
                        }
                        
                        .support-panel {
                            width: calc(100vw - 40px);
                            max-width: 280px;
                            right: -10px;
                        }
                    }

                    /* 平板端適配 */
                    @media (min-width: 481px) and (max-width: 768px) {
                        .chat-bubble {
                            bottom: 75px;
                            right: 8px;
                            max-width: 190px;
                            font-size: 13px;
                        }
                    }
                </style>
            </head>
            <body>
                <div class="error-container">
                    <div class="emoji-icon">😞</div>
                    
                    <div class="title">连接失败</div>
                    <div class="subtitle">暂时无法访问，请稍后再试</div>
                    
                    <div class="error-message">
                        检测无可用线路，请稍后再试
                    </div>
                    
                    <div class="details-section">
                        <!-- 统计信息 -->
                        <div class="stats-grid">
                            <div class="stat-item">
                                <div class="stat-number">$totalDomains</div>
                                <div class="stat-label">线路总数</div>
                            </div>
                            <div class="stat-item">
                                <div class="stat-number">$hijackedDomains</div>
                                <div class="stat-label">劫持线路</div>
                            </div>
                            <div class="stat-item">
                                <div class="stat-number">$blockedDomains</div>
                                <div class="stat-label">屏蔽线路</div>
                            </div>
                        </div>
                        
                        <!-- 详细信息 -->
                        <div id="debug-info-content">
                            $debugInfo
                        </div>
                        
                        <!-- 建议操作区域 -->
                        <div class="suggestions-section">
                            <div class="suggestions-title">建议操作</div>
                            <div class="suggestion-item">• 切换其他网络环境（例如WiFi网络）</div>
                            <div class="suggestion-item">• 使用VPN或网络加速服务</div>
                            <div class="suggestion-item">• 联系客服提供技术支持</div>
                        </div>
                    </div>
                    
                    <button class="retry-button" onclick="handleRetry()">
                        <span id="buttonText">切换线路</span>
                    </button>
                </div>

                <script>
                    function handleRetry() {
                        const button = document.querySelector('.retry-button');
                        const buttonText = button.querySelector('#buttonText');
                        
                        // 添加加载状态
                        buttonText.innerHTML = '<div class="loading"></div>正在检测...';
                        button.disabled = true;
                        
                        // 调用 Android 接口
                        setTimeout(() => {
                            if (typeof android !== 'undefined' && android.loadDefaultDomain) {
                                android.loadDefaultDomain();
                            } else {
                                // 开发环境模拟
                                setTimeout(() => {
                                    buttonText.innerHTML = '切换线路';
                                    button.disabled = false;
                                }, 2000);
                            }
                        }, 500);
                    }

                    // 简单的触摸反馈
                    document.addEventListener('DOMContentLoaded', function() {
                        const button = document.querySelector('.retry-button');
                        
                        button.addEventListener('touchstart', function() {
                            if (!this.disabled) {
                                this.style.transform = 'scale(0.98)';
                            }
                        });
                        
                        button.addEventListener('touchend', function() {
                            this.style.transform = '';
                        });
                    });
                </script>
                
                <!-- 客服助手泡泡 -->
                <div class="support-assistant" id="supportAssistant">
                    <!-- 遮罩層 -->
                    <div class="overlay" id="overlay"></div>
                    
                    <!-- 對話泡泡 -->
                    <div class="chat-bubble" id="chatBubble">
                        <div class="bubble-content" id="bubbleContent">很高兴为您服务</div>
                        <div class="bubble-tail"></div>
                    </div>
                    
                    <!-- 客服選項面板 -->
                    <div class="support-panel" id="supportPanel">
                        <div class="support-list" id="supportList">
                            <!-- 載入骨架屏 -->
                            <div class="loading-skeleton" id="loadingSkeleton">
                                <div class="skeleton-item">
                                    <div class="skeleton-avatar"></div>
                                    <div class="skeleton-info">
                                        <div class="skeleton-text"></div>
                                        <div class="skeleton-text short"></div>
                                    </div>
                                </div>
                                <div class="skeleton-item">
                                    <div class="skeleton-avatar"></div>
                                    <div class="skeleton-info">
                                        <div class="skeleton-text"></div>
                                        <div class="skeleton-text short"></div>
                                    </div>
                                </div>
                            </div>
                        </div>
                        
                        <div class="panel-footer">
                            <div class="footer-text">24小时在线服务 • 平均响应时间 &lt; 30秒</div>
                        </div>
                    </div>
                    
                    <!-- 客服頭像按鈕 -->
                    <div class="support-avatar" id="supportAvatar">
                        <div class="avatar-face">👩‍💼</div>
                        <div class="online-indicator"></div>
                    </div>
                </div>
                
                <script>
                    // 客服助手相關變數
                    const chatMessages = [
                        "很高兴为您服务",
                        "我来协助您解决问题",
                        "点击联系客服",
                        "24小时在线服务",
                        "随时为您提供帮助"
                    ];
                    let currentMessageIndex = 0;
                    let isPanelOpen = false;
                    let isLoading = false;
                    let supportListCache = null;
                    let supportListLoaded = false;
                    let messageInterval;

                    function startMessageRotation() {
                        if (!isPanelOpen && !window.supportDisabled) {
                            messageInterval = setInterval(() => {
                                if (!isPanelOpen && !window.supportDisabled) {
                                    currentMessageIndex = (currentMessageIndex + 1) % chatMessages.length;
                                    const bubbleContent = document.getElementById('bubbleContent');
                                    if (bubbleContent) {
                                        bubbleContent.style.opacity = '0';
                                        setTimeout(() => {
                                            bubbleContent.textContent = chatMessages[currentMessageIndex];
                                            bubbleContent.style.opacity = '1';
                                        }, 150);
                                    }
                                }
                            }, 4000);
                        }
                    }

                    function stopMessageRotation() {
                        if (messageInterval) {
                            clearInterval(messageInterval);
                            messageInterval = null;
                        }
                    }

                    function showNoSupportAvailable() {
                        const chatBubble = document.getElementById('chatBubble');
                        const bubbleContent = document.getElementById('bubbleContent');
                        const avatarFace = document.querySelector('.avatar-face');
                        const supportAvatar = document.querySelector('.support-avatar');
                        const onlineIndicator = document.querySelector('.online-indicator');
                        
                        console.log('showNoSupportAvailable called');
                        
                        stopMessageRotation();
                        
                        if (window.noSupportInterval) {
                            clearInterval(window.noSupportInterval);
                        }
                        
                        if (avatarFace) {
                            avatarFace.textContent = '👩‍💼';
                            avatarFace.style.filter = 'grayscale(100%)';
                            avatarFace.style.opacity = '0.6';
                        }
                        
                        if (onlineIndicator) {
                            onlineIndicator.style.background = '#999999';
                            onlineIndicator.style.border = '3px solid white';
                            console.log('Status indicator updated to gray');
                        } else {
                            console.log('Online indicator not found');
                        }
                        
                        if (chatBubble && bubbleContent) {
                            const noSupportMessages = [
                                '暂无在线客服',
                                '稍后将为您服务',
                                '感谢您的耐心等待'
                            ];
                            let noSupportIndex = 0;
                            
                            bubbleContent.textContent = noSupportMessages[0];
                            chatBubble.style.opacity = '1';
                            chatBubble.style.visibility = 'visible';
                            chatBubble.classList.remove('hidden');
                            
                            const noSupportInterval = setInterval(() => {
                                noSupportIndex = (noSupportIndex + 1) % noSupportMessages.length;
                                bubbleContent.style.opacity = '0';
                                setTimeout(() => {
                                    bubbleContent.textContent = noSupportMessages[noSupportIndex];
                                    bubbleContent.style.opacity = '1';
                                }, 150);
                            }, 4000);
                            
                            window.noSupportInterval = noSupportInterval;
                        }
                        
                        if (supportAvatar) {
                            supportAvatar.style.cursor = 'not-allowed';
                            supportAvatar.style.opacity = '0.6';
                            supportAvatar.style.filter = 'grayscale(30%)';
                            supportAvatar.style.pointerEvents = 'none';
                            
                            const newAvatar = supportAvatar.cloneNode(true);
                            supportAvatar.parentNode.replaceChild(newAvatar, supportAvatar);
                            
                            console.log('Support avatar disabled completely');
                        }
                        
                        window.supportDisabled = true;
                        
                        const panel = document.getElementById('supportPanel');
                        const overlay = document.getElementById('overlay');
                        
                        if (panel) {
                            panel.classList.remove('show');
                            panel.style.pointerEvents = 'none';
                        }
                        
                        if (overlay) {
                            overlay.classList.remove('show');
                            overlay.style.pointerEvents = 'none';
                        }
                        
                        isPanelOpen = false;
                        
                        console.log("客服功能已完全禁用：暂无在线客服");
                    }

                    function toggleSupportPanel() {
                        if (window.supportDisabled) {
                            console.log("客服功能已禁用，無法開啟面板");
                            return false;
                        }
                        
                        if (isLoading) return false;
                        
                        if (!isPanelOpen) {
                            return openSupportPanel();
                        } else {
                            return closeSupportPanel();
                        }
                    }

                    function openSupportPanel() {
                        if (window.supportDisabled) {
                            console.log("客服已禁用，拒絕開啟面板");
                            return false;
                        }
                        
                        if (isPanelOpen) return false;
                        
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (avatar && avatar.style.pointerEvents === 'none') {
                            console.log("頭像已禁用指針事件，拒絕開啟面板");
                            return false;
                        }
                        
                        if (panel && avatar && overlay) {
                            if (chatBubble) {
                                chatBubble.classList.add('hidden');
                            }
                            stopMessageRotation();
                            
                            overlay.classList.add('show');
                            panel.classList.add('show');
                            avatar.classList.add('active');
                            isPanelOpen = true;
                            
                            if (supportListCache && supportListCache.length > 0) {
                                displaySupportOptions(supportListCache);
                            } else if (!supportListLoaded) {
                                loadSupportOptions();
                            }
                            return true;
                        }
                        return false;
                    }

                    function closeSupportPanel() {
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (panel && avatar && overlay) {
                            overlay.classList.remove('show');
                            panel.classList.remove('show');
                            avatar.classList.remove('active');
                            isPanelOpen = false;
                            
                            if (chatBubble && !window.supportDisabled) {
                                chatBubble.classList.remove('hidden');
                            }
                            startMessageRotation();
                        }
                    }

                    function preloadSupportList() {
                        if (supportListLoaded) return;
                        
                        supportListLoaded = true;
                        
                        if (typeof android !== 'undefined' && android.getSupportList) {
                            console.log('開始獲取客服列表...');
                            
                            android.getSupportList();
                            
                            setTimeout(() => {
                                if (!supportListCache || supportListCache.length === 0) {
                                    console.log("客服列表獲取超時或為空，顯示無客服狀態");
                                    showNoSupportAvailable();
                                }
                            }, 3000);
                        } else {
                            console.log("無法訪問Android接口，顯示無客服狀態");
                            setTimeout(() => {
                                showNoSupportAvailable();
                            }, 500);
                        }
                    }

                    function loadSupportOptions() {
                        if (supportListLoaded && supportListCache) {
                            displaySupportOptions(supportListCache);
                            return;
                        }
                        
                        isLoading = true;
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'block';
                        }
                        
                        setTimeout(() => {
                            if (typeof android !== 'undefined' && android.getSupportList) {
                                android.getSupportList();
                            } else {
                                console.log("Android interface not available");
                                isLoading = false;
                                if (loadingSkeleton) {
                                    loadingSkeleton.style.display = 'none';
                                }
                            }
                        }, 500);
                    }

                    function displaySupportOptions(supportData) {
                        const supportList = document.getElementById('supportList');
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        
                        console.log('displaySupportOptions called with data:', supportData);
                        
                        if (!supportData || supportData.length === 0) {
                            console.log('客服數據為空，顯示無客服狀態');
                            showNoSupportAvailable();
                            return;
                        }
                        
                        supportListCache = supportData;
                        
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'none';
                        }
                        
                        if (supportList) {
                            supportList.innerHTML = '';
                            
                            supportData.forEach((option, index) => {
                                const optionElement = createSupportOption(option, index);
                                supportList.appendChild(optionElement);
                            });
                        }
                        
                        isLoading = false;
                        console.log('成功顯示 ' + supportData.length + ' 個客服選項');
                    }

                    function createSupportOption(option, index) {
                        const button = document.createElement('button');
                        button.className = 'support-option';
                        button.setAttribute('data-url', option.linkUrl);

                        button.innerHTML = 
                            '<div class="option-avatar">' +
                                '<span class="option-avatar-emoji"></span>' +
                            '</div>' +
                            '<div class="option-info">' +
                                '<div class="option-name"></div>' +
                                '<div class="option-status">' +
                                    '<div class="status-dot"></div>' +
                                    '在线服务中' +
                                '</div>' +
                            '</div>' +
                            '<svg class="option-arrow" viewBox="0 0 24 24" fill="currentColor">' +
                                '<path d="M8.59,16.58L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.58Z"/>' +
                            '</svg>';
                        button.querySelector('.option-avatar-emoji').textContent = option.emoji || '👤';
                        button.querySelector('.option-name').textContent = String(option.name);

                        // 直接為按鈕添加點擊事件
                        button.addEventListener('click', function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            selectSupportOption(option.linkUrl, option.name);
                        });
                        
                        return button;
                    }

                    function selectSupportOption(url, name) {
                        console.log('选择客服:', name, url);
                        closeSupportPanel();
                        
                        if (typeof android !== 'undefined' && android.openSupportUrl) {
                            android.openSupportUrl(url, name);
                        } else {
                            window.open(url, '_blank');
                        }
                    }

                    // 初始化
                    document.addEventListener('DOMContentLoaded', function() {
                        const supportAvatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        
                        if (supportAvatar) {
                            supportAvatar.addEventListener('click', function(e) {
                                e.preventDefault();
                                e.stopPropagation();
                                toggleSupportPanel();
                            });
                            
                            supportAvatar.addEventListener('touchend', function(e) {
                                e.preventDefault();
                                e.stopPropagation();
                                toggleSupportPanel();
                            }, { passive: false });
                        }
                        
                        if (overlay) {
                            overlay.addEventListener('click', function(e) {
                                if (e.target === overlay) {
                                    closeSupportPanel();
                                }
                            });
                            
                            overlay.addEventListener('touchend', function(e) {
                                if (e.target === overlay) {
                                    closeSupportPanel();
                                }
                            }, { passive: false });
                        }
                        
                        // 預載入客服列表
                        setTimeout(() => {
                            preloadSupportList();
                        }, 1000);
                        
                        // 啟動消息輪播
                        setTimeout(() => {
                            startMessageRotation();
                        }, 2000);
                    });
                </script>
            </body>
            </html>
        """.trimIndent()
        
        // Same main-thread post and null base URL as the plain error page.
        Handler(webViewManager.getContext()!!.mainLooper).post {
            // Replaces the current WebView content with this page.
            webViewManager.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /**
     * The closed set of failure kinds: parseError produces them, and isApiError, handleError and
     * handleApiError test them with is. The singletons are plain objects, so their toString in the
     * log lines is the class name plus a hash. HttpError and Other are data classes and print
     * their fields.
     */
    sealed class ErrorType {
        /**
         * Catch-all for net::ERR_ and ERR_NETWORK_ codes not matched by an earlier rule.
         */
        object NetworkError : ErrorType()
        /**
         * Any description containing "ssl" or "certificate" in any letter case, when none of the
         * earlier rules matched.
         */
        object SSL : ErrorType()
        /**
         * HTTP/2 or other PROTOCOL_ERROR text; isApiError counts it against API hosts.
         */
        object ProtocolError : ErrorType()
        /**
         * Device-side network states: disconnected, changed or down.
         */
        object NoInternetConnection : ErrorType()
        /**
         * Timed-out or closed connections, plus any description mentioning "timeout".
         */
        object ConnectionTimeout : ErrorType()
        /**
         * Refused connections; isApiError does not count this type.
         */
        object ConnectionRefused : ErrorType()
        /**
         * Reset connections; counted by isApiError and tested first by parseError.
         */
        object ConnectionReset : ErrorType()
        /**
         * Only ERR_HOST_NOT_FOUND when no DNS pattern matched.
         */
        object HostNotFound : ErrorType()
        /**
         * Name-resolution failures, including any description containing "dns" or "unknown host".
         */
        object DnsError : ErrorType()
        /**
         * Empty server responses; counted by isApiError.
         */
        object EmptyResponse : ErrorType()
        /**
         * Created only when the description starts with "HTTP Error:" followed by an integer.
         * Example: "HTTP Error: 503" → code 503.
         */
        data class HttpError(val code: Int) : ErrorType()
        /**
         * Holds the full description, or "Unknown error" when the description was null.
         */
        data class Other(val description: String) : ErrorType()
    }

    // Records
    private data class ApiErrorRecord(
        var consecutiveErrors: Int = 0,
        var lastErrorTime: Long = 0L,
        var lastUrl: String = ""
    )

    // Maps a WebView error description to an ErrorType; the first matching rule wins.
    private fun parseError(description: String?): ErrorType {
        /**
         * A null description becomes Other rather than failing, so handleError still logs it and
         * treats it as an unknown error.
         */
        if (description == null) return ErrorType.Other("Unknown error")
        /**
         * Rules are tested in order and the first match wins. Example:
         * "net::ERR_NAME_NOT_RESOLVED" is DnsError, not NetworkError, because the DNS rule comes
         * before the net::ERR_ catch-all.
         */
        return when {
            // Tested first, so a description mentioning both a reset and SSL counts as
            // ConnectionReset.
            description.contains("ERR_CONNECTION_RESET") -> ErrorType.ConnectionReset
            // A refused connection is matched before any timeout or DNS text.
            description.contains("ERR_CONNECTION_REFUSED") -> ErrorType.ConnectionRefused
            // "timeout" is case-insensitive, so any description containing Timeout or TIMEOUT also
            // lands here.
            description.contains("ERR_CONNECTION_TIMED_OUT") ||
                    description.contains("ERR_CONNECTION_CLOSED") ||
                    description.contains("timeout", true) -> ErrorType.ConnectionTimeout
            // ERR_NETWORK_CHANGED and ERR_NETWORK_DOWN are matched here, before the broader
            // ERR_NETWORK_ rule further down.
            description.contains("ERR_INTERNET_DISCONNECTED") ||
                    description.contains("ERR_NETWORK_CHANGED") ||
                    description.contains("ERR_NETWORK_DOWN") -> ErrorType.NoInternetConnection
            // "dns" and "unknown host" are matched anywhere in the text and in any letter case.
            description.contains("ERR_NAME_NOT_RESOLVED") ||
                    description.contains("dns", true) ||
                    description.contains("ERR_NAME_RESOLUTION_FAILED") ||
                    description.contains("unknown host", true) -> ErrorType.DnsError
            // Reached only when none of the DNS patterns above matched.
            description.contains("ERR_HOST_NOT_FOUND") -> ErrorType.HostNotFound
            // Case-insensitive "ssl" also matches ERR_SSL_PROTOCOL_ERROR, which therefore becomes
            // SSL rather than ProtocolError.
            description.contains("SSL", true) || description.contains("certificate", true) -> ErrorType.SSL
            // A description containing PROTOCOL_ERROR but not SSL ends up here.
            description.contains("ERR_HTTP2_PROTOCOL_ERROR") || description.contains("PROTOCOL_ERROR") -> ErrorType.ProtocolError
            // Matched before the net::ERR_ catch-all, so "net::ERR_EMPTY_RESPONSE" stays
            // EmptyResponse.
            description.contains("ERR_EMPTY_RESPONSE") -> ErrorType.EmptyResponse
            // The prefix test ignores letter case, so "http error:" also matches.
            description.startsWith("HTTP Error:", ignoreCase = true) -> {
                // Takes the text after the first colon and trims it. Example: "HTTP Error: 503" →
                // " 503" → "503".
                val codeStr = description.substringAfter(":").trim()
                // Text that is not an integer, such as "503 Service Unavailable", gives null.
                val code = codeStr.toIntOrNull()
                // A null code keeps the whole description in Other.
                if (code != null) ErrorType.HttpError(code) else ErrorType.Other(description)
            }
            // Any remaining ERR_NETWORK_ or net::ERR_ text becomes NetworkError.
            description.contains("ERR_NETWORK_IO_SUSPENDED") ||
                    description.contains("ERR_NETWORK_") ||
                    description.contains("net::ERR_") -> ErrorType.NetworkError
            else -> ErrorType.Other(description)
        }
    }

    // --- cleanup ---
    fun cleanup() {
        // Drops every host's error streak, so later errors start counting from 1 again.
        apiErrorMap.clear()
        // cancelChildren cancels the running coroutines but leaves the SupervisorJob active, so
        // the handler can launch new work after cleanup.
        scope.coroutineContext.cancelChildren()
    }

    // --- SSL 主機名驗證 ---
    class SSLPinningVerifier : HostnameVerifier {
        /**
         * getDefaultHostnameVerifier returns the process-wide default, which
         * HttpsURLConnection.setDefaultHostnameVerifier can replace. This method reports whatever
         * that verifier decides for the hostname and session.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            // Delegates to the platform's default hostname verification.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }
}
