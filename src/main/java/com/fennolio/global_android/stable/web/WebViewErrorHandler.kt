/*
 * Reacts to WebView load failures by sorting net::ERR_ style error descriptions into ErrorType
 * values, counting repeated API failures per host, and moving the WebView to a reachable domain
 * from DomainManager's list. A main-frame failure starts an immediate probe of every known domain
 * in order, using HEAD requests that must return 2xx, then falls back to a bootstrap fetch of a
 * fresh domain list, and finally to a locally built error page. A failure on a '/v1/' or '/api/'
 * URL is only counted in apiErrorMap, and handleDomainError switches domains once five such errors
 * arrive no more than 10000 ms apart. Each path that moves the WebView calls copySessionCookie
 * before loadUrl, so the JSESSIONID follows the user to the new domain. All coroutines share one
 * Main-dispatched supervisor scope; isSwitching under switchLock plus a cooldown serialise
 * handleDomainError, the error page calls back through a JavaScript object named android, and
 * cleanup cancels outstanding work.
 */
package com.fennolio.global_android.stable.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.Gravity
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Toast
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.support.SupportService
import com.fennolio.global_android.util.DomainParser
import com.fennolio.global_android.util.Logger
import java.net.HttpURLConnection
import java.net.URL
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView 错误处理器
 */
class WebViewErrorHandler(private val webViewManager: WebViewManager) {

    /**
     * All coroutines launched by this class share this scope. The Main dispatcher is the default,
     * so any code not wrapped in withContext(Dispatchers.IO) runs on the UI thread. The
     * SupervisorJob keeps a failing child from cancelling sibling checks or the scope itself.
     * cleanup cancels only the children, so the scope stays usable afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Wall-clock time of the last successful switch made by handleDomainError, compared against
     * switchCooldown. Because it starts at zero, the cooldown never holds back the first
     * non-initial switch. It is written from the Main-thread coroutine and read by
     * handleDomainError on whatever thread calls it.
     */
    private var lastSwitchTime = 0L
    /**
     * Minimum gap in milliseconds between two non-initial switches made through handleDomainError.
     * Calls with isInitialLoad set ignore it. performDomainCheck, performFullDomainCheck and the
     * page's retry button do not consult it at all.
     */
    private val switchCooldown = AppConfig.Domain.SWITCH_COOLDOWN_MILLIS
    /**
     * True while a handleDomainError coroutine is running. A second call that arrives meanwhile
     * returns at once instead of starting a parallel switch. Every read and write of this flag
     * happens inside synchronized(switchLock).
     */
    private var isSwitching = false
    /**
     * Private monitor for isSwitching. It makes the test-and-set at the start of handleDomainError
     * atomic across threads.
     */
    private val switchLock = Any()

    /**
     * 错误类型密封类 - 标准化所有支持的错误类型
     */
    sealed class ErrorType {
        // 網絡相關錯誤
        object ConnectionRefused : ErrorType()      // 服務器拒絕連接
        object ConnectionTimeout : ErrorType()      // 連接或讀取超時
        object HostNotFound : ErrorType()          // 找不到主機
        object DnsError : ErrorType()              // DNS 解析問題
        object NetworkError : ErrorType()          // 一般網絡錯誤
        object SSL : ErrorType()                   // SSL/TLS 相關問題
        // Produced for descriptions that contain ERR_EMPTY_RESPONSE. isApiError counts this type,
        // and on a main frame it starts performDomainCheck. A server that closes connections
        // without replying therefore moves the app off its domain on either path.
        object EmptyResponse : ErrorType()         // 空響應錯誤 (重要!)
        object ConnectionReset : ErrorType()       // 連接重置
        object ProtocolError : ErrorType()         // 協議錯誤
        // On a main frame this type still runs performDomainCheck. With the device offline, each
        // domain probe fails, the bootstrap fetch is tried, and the error page follows. isApiError
        // does not count it.
        object NoInternetConnection : ErrorType() // 無網路連接

        // HTTP 響應相關
        data class HttpError(val code: Int) : ErrorType() // HTTP 錯誤代碼

        // 其他錯誤
        data class Other(val description: String) : ErrorType()
    }

    // API錯誤統計（按域名分別統計）
    private data class ApiErrorRecord(
        var consecutiveErrors: Int = 0,
        var lastErrorTime: Long = 0,
        var lastUrl: String = ""
    )

    /**
     * Keyed by the host string from extractDomain. Two URLs on the same host share one counter,
     * while a different port gives a separate entry. Entries are created lazily by getOrPut and
     * removed after a switch is triggered or by cleanup. A host that never reaches the threshold
     * keeps its entry.
     */
    private val apiErrorMap = ConcurrentHashMap<String, ApiErrorRecord>()  // 使用 ConcurrentHashMap 避免並發問題
    /**
     * A run of this many qualifying API errors for one host triggers handleDomainError. The
     * background pre-check in handleApiError fires earlier, at exactly 3.
     */
    private val apiErrorThreshold = 5
    /**
     * An error that comes more than this many milliseconds after the previous one for the same
     * host restarts the count at 1. A gap of exactly 10000 ms still continues the run, because the
     * test uses a strict greater-than.
     */
    private val apiErrorResetTime = 10000L  // 10秒內的錯誤才累計
    /**
     * Captures everything after the scheme up to the first slash, so the group holds the host plus
     * any port or user-info. It is compiled once here, not on every call, because handleError runs
     * for every failed request.
     */
    private val domainPattern = Regex("""https?://([^/]+)""")  // 緩存正則表達式

    /**
     * 從URL中提取域名
     */
    private fun extractDomain(url: String): String? {
        return domainPattern.find(url)?.groups?.get(1)?.value
    }

    // 判斷是否為API相關錯誤（包括空响应错误）
    private fun isApiError(errorType: ErrorType): Boolean {
        // Only failures that point at the server side count toward the per-host threshold: empty
        // response, generic net::ERR_ failure, protocol error, connection reset, and an HTTP
        // status of 500 or more. Timeouts, DNS, SSL, refused connections and lost connectivity
        // return false. An API call that fails in one of those ways is not counted, and unless it
        // is a main-frame request it is only logged.
        return when (errorType) {
            is ErrorType.EmptyResponse,      // 关键：空响应错误算API错误
            is ErrorType.NetworkError,       // 网络错误
            is ErrorType.ProtocolError,      // 协议错误
            is ErrorType.ConnectionReset -> true  // 连接重置
            is ErrorType.HttpError -> errorType.code >= 500  // 5xx服务器错误
            else -> false
        }
    }

    /**
     * 處理錯誤 - 包含API错误统计和空响应识别
     */
    fun handleError(request: WebResourceRequest?, error: WebResourceError?, errorDescription: String?) {
        // Requests without a URL are ignored entirely. The classification below depends only on
        // errorDescription.
        request?.url?.toString()?.let { url ->
            val errorType = parseError(errorDescription)
            // A plain substring test on the whole URL. A path like '/docs/api/intro', or a query
            // value that contains '/v1/', also counts as an API call.
            val isApiCall = url.contains("/v1/") || url.contains("/api/")
            // Host plus port. It is null for strings with no http(s) scheme, and then the API
            // branch below cannot be taken.
            val domain = extractDomain(url)

            // 详细错误日志
            Logger.log("""
                詳細錯誤信息:
                URL: $url
                域名: $domain
                錯誤類型: $errorType
                錯誤描述: $errorDescription
                是否API調用: $isApiCall
            """.trimIndent())

            // The branches are exclusive and tested in order. A qualifying API failure is only
            // counted; it is never also handled as a main-frame failure, even when the request is
            // the main frame. A request that matches neither branch, such as a non-API
            // sub-resource error, is logged above and otherwise ignored.
            when {
                // API调用错误（包括空响应错误）
                isApiCall && domain != null && isApiError(errorType) -> {
                    // Counting happens synchronously on the calling thread. Any domain probing
                    // that it starts is launched into scope.
                    handleApiError(url, domain)
                }

                // 主框架错误
                request?.isForMainFrame == true -> {
                    // At this point the request is a main-frame load. Every connectivity type
                    // starts a full domain probe at once, with no counter, cooldown or isSwitching
                    // check. Each qualifying failure launches its own performDomainCheck.
                    when (errorType) {
                        is ErrorType.SSL,
                        is ErrorType.DnsError,
                        is ErrorType.EmptyResponse,              // 空白页面加载失败
                        is ErrorType.ConnectionReset,
                        is ErrorType.ConnectionRefused,
                        is ErrorType.ConnectionTimeout,
                        is ErrorType.HostNotFound,
                        is ErrorType.NoInternetConnection,
                        is ErrorType.NetworkError,
                        is ErrorType.ProtocolError -> {
                            // Launched into the Main-dispatched scope so handleError returns
                            // immediately. The network probes inside switch to IO one domain at a
                            // time.
                            scope.launch {
                                performDomainCheck()
                            }
                        }
                        is ErrorType.HttpError -> {
                            // Only status codes of 500 and above start a probe. Lower codes fall
                            // through without any action.
                            if (errorType.code >= 500) {
                                scope.launch {
                                    performDomainCheck()
                                }
                            }
                        }
                        else -> Logger.log("其他錯誤類型，暫不處理: $errorType")
                    }
                }
            }
        }
    }

    /**
     * 執行域名檢查 - 統一的域名檢查和切換邏輯（包含 Bootstrap 降級機制）
     */
    private suspend fun performDomainCheck() {
        // The whole sequence runs on the Main thread because it shows toasts, reads DomainManager
        // and drives the WebView. Each checkDomainAvailability call hops to IO and suspends, so
        // the UI thread is not blocked while probing.
        withContext(Dispatchers.Main) {
            try {
                // Shown before the readiness check below, so the user sees this toast even when
                // the sequence stops at the not-initialised error page.
                showToast("检测到当前线路不稳定")

                // 防禦性檢查：確保 DomainManager 已初始化
                if (!DomainManager.isInitialized()) {
                    Logger.log("DomainManager未初始化，無法執行域名檢查")
                    // isInitialLoad is passed as true, so the page shows the initial-load title
                    // and the '切换线路' button label together with this message.
                    showErrorPage(true, "系統未就緒，請稍候重試")
                    return@withContext
                }

                // DomainManager state is read once here. currentDomain remains the cookie source
                // for whichever domain is finally loaded, including one found after the bootstrap
                // refresh.
                val domainManager = DomainManager.getInstance()
                val currentDomain = domainManager.getCurrentDomain()
                val allDomains = domainManager.getDomains()

                // Probes domains one at a time in list order and stops at the first that answers a
                // HEAD request with 2xx, so list order is the priority order. Each probe can wait
                // up to its 5000 ms connect timeout plus its 5000 ms read timeout. With four
                // unreachable domains that all time out, roughly 80 s can pass before the
                // bootstrap fallback starts. The current domain is probed too if it is in the
                // list, and it may be chosen again.
                var availableDomain = allDomains.firstOrNull { checkDomainAvailability(it) }

                if (availableDomain != null) {
                    showToast("已找到可用线路")
                    // The order matters. The JSESSIONID is written for the new domain before
                    // loadUrl, so the first request there can carry the session. switchToDomain is
                    // called after the load starts, so DomainManager records the domain the
                    // WebView is already showing.
                    copySessionCookie(currentDomain, availableDomain)
                    webViewManager.loadUrl(availableDomain!!)
                    domainManager.switchToDomain(availableDomain!!)
                    return@withContext
                }

                // 原有域名全部失败，嘗試 Bootstrap 降級
                Logger.log("❌ 所有域名檢查失敗，嘗試 Bootstrap 降級策略")
                
                // Reached only when no listed domain answered. The call runs on IO and returns
                // true only if the bootstrap source produced a non-empty list that DomainManager
                // accepted without throwing.
                val bootstrapSuccess = triggerBootstrapFallback()

                if (bootstrapSuccess) {
                    // Bootstrap 成功，域名列表已更新，使用原有流程重新檢測
                    Logger.log("✅ Bootstrap 獲取域名列表成功，使用原有流程重新檢測...")
                    
                    // Read again because DomainManager has just been given the bootstrap list. The
                    // earlier allDomains snapshot is stale at this point.
                    val updatedDomains = domainManager.getDomains()
                    Logger.log("📋 Bootstrap 後域名列表: ${updatedDomains.size} 個域名")
                    
                    // 重新檢測新域名
                    availableDomain = updatedDomains.firstOrNull { checkDomainAvailability(it) }

                    // The second probe pass uses the same first-2xx-wins rule. If it fails,
                    // control falls through to the error page without another bootstrap attempt,
                    // so each performDomainCheck makes at most one bootstrap fetch.
                    if (availableDomain != null) {
                        Logger.log("✅ Bootstrap 重新檢測找到可用域名: $availableDomain")
                        showToast("已找到可用线路")
                        // currentDomain is still the value read before probing. The session is
                        // therefore carried over from the domain the user was on, not from any
                        // bootstrap entry.
                        copySessionCookie(currentDomain, availableDomain!!)
                        webViewManager.loadUrl(availableDomain!!)
                        domainManager.switchToDomain(availableDomain!!)
                        return@withContext
                    } else {
                        Logger.log("❌ Bootstrap 域名也全部檢測失敗")
                    }
                }

                // 所有策略都失敗，顯示錯誤頁
                showToast("暂无可用线路")
                // isInitialLoad false gives the 'try again later' title and the '点击重试' button
                // label. The toast above appears first.
                showErrorPage(false, "所有线路检测失败，请稍后重试")

            } catch (e: Exception) {
                // Any exception raised in the sequence, for example from DomainManager or the
                // WebView calls, ends here. Its message is logged and also placed in the error
                // page's message line.
                Logger.log("域名檢查失敗: ${e.message}")
                showErrorPage(false, "检查线路失败: ${e.message}")
            }
        }
    }

    /**
     * 觸發 Bootstrap 降級策略，獲取備用域名列表
     */
    private suspend fun triggerBootstrapFallback(): kotlin.Boolean = withContext(Dispatchers.IO) {
        // Every failure, including exceptions from DomainParser or DomainManager, becomes false.
        // performDomainCheck then falls through to the error page instead of the exception
        // reaching the scope.
        try {
            val domainParser = DomainParser.getInstance()
            // The fetch runs on the IO dispatcher chosen above, and the caller suspends until it
            // returns.
            val bootstrapDomains = domainParser.fetchDomainsFromBootstrap()

            // An empty result leaves DomainManager untouched and reports failure, so an empty
            // bootstrap response does not replace the existing domain list.
            if (bootstrapDomains.isNotEmpty()) {
                Logger.log("✅ Bootstrap 獲取域名列表成功: ${bootstrapDomains.size} 個域名")
                Logger.log("📋 Bootstrap 域名列表: ${bootstrapDomains.joinToString(", ")}")
                
                // Passes the fetched list to DomainManager. performDomainCheck and
                // performFullDomainCheck read it back through getDomains afterwards.
                DomainManager.getInstance().updateDomainsFromBootstrap(bootstrapDomains)
                Logger.log("📍 DomainManager 域名列表已更新")
                
                // 驗證是否真的更新了
                val afterUpdate = DomainManager.getInstance().getDomains()
                // This size is only logged and not checked. true is returned even if the list
                // reads back empty.
                Logger.log("🔍 更新後確認域名列表: ${afterUpdate.size} 個域名")
                
                true
            } else {
                Logger.log("❌ Bootstrap 返回空域名列表")
                false
            }
        } catch (e: Exception) {
            Logger.log("❌ Bootstrap 獲取域名失敗: ${e.message}")
            false
        }
    }

    /**
     * 處理 API 錯誤
     */
    private fun handleApiError(url: String, domain: String) {
        // Wall-clock milliseconds. The value is used for the reset window and then stored as
        // lastErrorTime for the next call.
        val currentTime = System.currentTimeMillis()
        // getOrPut on the ConcurrentHashMap creates one record per host on that host's first
        // error. The record is then changed in place below.
        val record = apiErrorMap.getOrPut(domain) { ApiErrorRecord() }

        // Starts a new run when the previous error for this host is more than 10000 ms old. A
        // fresh record has lastErrorTime 0, so its first error always lands here with count 1.
        // Example: errors at 0 s, 4 s, 8 s and 12 s give counts 1, 2, 3 and 4. A fifth error at 25
        // s comes after a 13 s gap, so the count resets to 1 instead of reaching 5.
        if (currentTime - record.lastErrorTime > apiErrorResetTime) {
            record.consecutiveErrors = 1
            Logger.log("""
                重置API錯誤計數:
                域名: $domain
                原因: 超過重置時間 ${apiErrorResetTime}ms
            """.trimIndent())
        } else {
            // Within the window the run grows by one.
            record.consecutiveErrors++
        }
        record.lastUrl = url

        // 記錄API錯誤統計
        Logger.log("""
            API錯誤統計 ($domain):
            連續錯誤: ${record.consecutiveErrors}/$apiErrorThreshold
            最近URL: ${record.lastUrl}
            間隔時間: ${currentTime - record.lastErrorTime}ms
        """.trimIndent())
        // Updated after logging, so the logged interval is the gap since the previous error. It is
        // set before the threshold checks, so the next call measures from this error.
        record.lastErrorTime = currentTime

        // 當達到3次錯誤時，開始預先檢查域名
        if (record.consecutiveErrors == 3) {
            // Fires only on the exact third error of a run, not on the fourth or fifth, so each
            // run probes the domains once here. The probes run in the background on IO and feed
            // up-or-down results to the health checker. They do not switch domains themselves.
            scope.launch(Dispatchers.IO) {
                Logger.log("開始預先檢查域名可用性")
                // 防禦性檢查：確保 DomainManager 已初始化
                if (!DomainManager.isInitialized()) {
                    Logger.log("DomainManager未初始化，跳過預先檢查")
                    return@launch
                }
                val domainManager = DomainManager.getInstance()
                val allDomains = domainManager.getDomains()
                // Domains are probed in sequence, each bounded by the 5000 ms timeouts. Every
                // result, success or failure, is reported to the health checker, so an outdated
                // 'available' flag is overwritten as well.
                allDomains.forEach { d ->
                    val isAvailable = checkDomainAvailability(d)
                    domainManager.getHealthChecker().updateAvailability(d, isAvailable)
                }
            }
        }

        // 域名切換邏輯
        if (record.consecutiveErrors >= apiErrorThreshold) {
            // Reached once this host's run reaches apiErrorThreshold.
            Logger.log("觸發域名切換: $domain (連續錯誤達到閾值)")
            // 防禦性檢查：確保 DomainManager 已初始化
            if (!DomainManager.isInitialized()) {
                Logger.log("DomainManager未初始化，無法切換域名")
                // This return comes before apiErrorMap.remove, so the host's record keeps its
                // count. The next error within the window reaches this branch again.
                showErrorPage(true, "系統未就緒，請稍候重試")
                return
            }
            val domains = DomainManager.getInstance().getDomains()
            // Treats the app as still on its first load when DomainManager has no list, or only
            // the single built-in API base URL. Example: a list of exactly [API_BASE_URL] gives
            // true, which sends handleDomainError to handleInitialLoad and past the cooldown. A
            // list of two domains gives false and takes the health-check path.
            val isInitialLoad = domains.isEmpty() || (domains.size == 1 && domains.first() == AppConfig.Network.API_BASE_URL)
            // errorMessage is non-null here. If the switch fails, the page shows this value in its
            // message line instead of the default text.
            handleDomainError(isInitialLoad, "")
            // Removing the record makes the next error for this host start a new run at 1, so
            // another switch needs five more errors.
            apiErrorMap.remove(domain)
        }
    }

    /**
     * 將舊域名的 JSESSIONID 遷移到新域名
     */
    private fun copySessionCookie(oldDomain: String?, newDomain: String): Boolean {
        // Falls back to the host the WebView is currently showing when the caller has no current
        // domain.
        var sourceDomain = oldDomain
        if (sourceDomain.isNullOrEmpty()) {
            sourceDomain = webViewManager.getCurrentDomainFromUrl()
            Logger.log("📝 Cookie遷移：從 WebView URL 獲取舊域名: $sourceDomain")
        }
        if (sourceDomain.isNullOrEmpty()) {
            Logger.log("📝 Cookie遷移：無法獲取舊域名，跳過")
            // Each skip case returns true: no known source domain, the same domain, no cookies, or
            // no JSESSIONID. Only an exception returns false.
            return true
        }
        if (sourceDomain == newDomain) {
            Logger.log("📝 Cookie遷移：域名相同，跳過")
            return true
        }
        try {
            val cookieManager = CookieManager.getInstance()
            // getCookie returns every cookie visible for that URL as one 'name=value; name=value'
            // string, or null when there is none.
            val cookies = cookieManager.getCookie(sourceDomain)
            if (cookies.isNullOrEmpty()) {
                Logger.log("📝 Cookie遷移：舊域名沒有 Cookie（未登入狀態），跳過")
                return true
            }
            // Example: 'lang=zh; JSESSIONID=ab12; theme=dark' splits into three trimmed parts. The
            // second starts with 'JSESSIONID=' and yields 'ab12'. The prefix match is
            // case-sensitive, and only the first JSESSIONID entry is taken when several are
            // present.
            val sessionId = cookies.split(";")
                .map { it.trim() }
                .firstOrNull { it.startsWith("JSESSIONID=") }
                ?.substringAfter("JSESSIONID=")
            if (sessionId.isNullOrEmpty()) {
                Logger.log("📝 Cookie遷移：未找到 JSESSIONID（未登入狀態），跳過")
                return true
            }
            Logger.log("🔄 Cookie遷移：$sourceDomain -> $newDomain")
            // Only the session value is written, with Path=/. Other cookies and the original
            // attributes such as expiry or Secure are not copied. With no Domain attribute, the
            // cookie belongs to the new URL's host only.
            cookieManager.setCookie(newDomain, "JSESSIONID=$sessionId; Path=/")
            // flush writes the in-memory cookie store to persistent storage immediately, instead
            // of leaving that to the WebView's own schedule.
            cookieManager.flush()
            // 驗證新域名上是否已寫入 Session
            val newCookies = cookieManager.getCookie(newDomain)
            // Verification reads the cookie back for the new domain. A mismatch only logs a
            // warning, and the method still returns true.
            if (newCookies != null && newCookies.contains("JSESSIONID=$sessionId")) {
                Logger.log("✅ Cookie遷移成功（已驗證）")
                return true
            }
            Logger.log("⚠️ Cookie遷移：設置後驗證失敗")
            return true
        } catch (e: Exception) {
            Logger.log("❌ Cookie遷移異常: ${e.message}")
            // Reached only for an exception raised by the CookieManager calls or the parsing
            // above.
            return false
        }
    }

    /**
     * 處理域名錯誤
     */
    fun handleDomainError(isInitialLoad: Boolean = false, errorMessage: String? = null) {
        // Captured before the switch starts. On success this same time, not the completion time,
        // becomes lastSwitchTime.
        val currentTime = System.currentTimeMillis()
        // Non-initial calls inside the cooldown return at once, without touching isSwitching.
        // Initial-load calls skip this test. Example: with lastSwitchTime = T and a call at T + d,
        // the call goes ahead only if d is at least switchCooldown.
        if (!isInitialLoad && currentTime - lastSwitchTime < switchCooldown) {
            Logger.log("域名切換冷卻中，跳過")
            return
        }

        // Test-and-set under the lock, so two threads cannot both pass. The flag has to be cleared
        // on every exit from the coroutine below, or later calls will keep returning here.
        synchronized(switchLock) {
            if (isSwitching) {
                Logger.log("正在進行域名切換，跳過重複切換")
                return
            }
            isSwitching = true
        }

        try {
            // The work moves to a coroutine so the caller returns immediately. isSwitching stays
            // true until the coroutine reaches one of its clearing blocks.
            scope.launch(Dispatchers.Main) {
                // 防禦性檢查：確保 DomainManager 已初始化
                if (!DomainManager.isInitialized()) {
                    Logger.log("DomainManager未初始化，無法執行域名檢查")
                    synchronized(switchLock) {
                        // Cleared before the error page is shown, so a retry can run once
                        // DomainManager becomes ready.
                        isSwitching = false
                    }
                    showErrorPage(isInitialLoad, errorMessage)
                    return@launch
                }
                val domainManager = DomainManager.getInstance()
                // handleInitialLoad returns true or null, while the health-check branch returns
                // true or false. success is therefore a nullable Boolean and is tested with ==
                // true below.
                val success = if (isInitialLoad) {
                    handleInitialLoad()
                } else {
                    // 收集可用域名
                    val availableDomains = mutableListOf<String>()
                    // Collects every domain that the health checker reports through the callback,
                    // and the first collected one is used. This code reads the list right after
                    // the call returns, so it depends on performHealthCheck having delivered its
                    // results by then.
                    domainManager.performHealthCheck { availableDomain ->
                        availableDomains.add(availableDomain)
                    }

                    if (availableDomains.isNotEmpty()) {
                        // Takes the first collected domain, so the order of the health checker's
                        // callbacks decides priority.
                        val bestDomain = availableDomains.first()
                        showToast("正在重新连接")
                        val currentDomain = domainManager.getCurrentDomain()
                        // The cookie copy comes before loadUrl and switchToDomain comes after it,
                        // the same order as in performDomainCheck.
                        copySessionCookie(currentDomain, bestDomain)
                        webViewManager.loadUrl(bestDomain)
                        domainManager.switchToDomain(bestDomain)
                        true
                    } else {
                        false
                    }
                }

                // null and false both count as failure and lead to the error page. Only a success
                // advances lastSwitchTime and so starts the cooldown.
                if (success == true) {
                    lastSwitchTime = currentTime
                } else {
                    showErrorPage(isInitialLoad, errorMessage)
                }

                // Cleared after a success or after the error page is requested, so the next
                // handleDomainError call can run.
                synchronized(switchLock) {
                    isSwitching = false
                }
            }
        } catch (e: Exception) {
            // Handles an exception thrown while launching the coroutine, clearing the flag so
            // later switches are not blocked.
            synchronized(switchLock) {
                isSwitching = false
            }
            Logger.log("切換域名失敗: ${e.message}")
            showErrorPage(isInitialLoad, errorMessage)
        }
    }

    /**
     * 處理初始加載
     */
    private suspend fun handleInitialLoad(): Boolean? {
        // Returns null when no Context is available. handleDomainError treats null as failure.
        val context = getContext() ?: return null
        // The default domain comes from AppConfig, not from DomainManager's list. This path can
        // therefore recover even when the stored list is empty or holds only the API base URL.
        val defaultDomain = AppConfig.Domain.getDefaultDomain(context)
        Logger.log("初始載入異常，嘗試預設域名: $defaultDomain")
        // A single HEAD probe, bounded by the 5000 ms timeouts. Unlike performDomainCheck, this
        // path has no fallback to other domains or to bootstrap.
        if (checkDomainAvailability(defaultDomain)) {
            showToast("正在重新连接")
            val currentDomain = DomainManager.getInstance().getCurrentDomain()
            copySessionCookie(currentDomain, defaultDomain)
            // Only the WebView is moved. switchToDomain is not called on this path, so
            // DomainManager's current domain stays as it was.
            webViewManager.loadUrl(defaultDomain)
            return true
        }
        // A failed probe returns null rather than false. Both lead to the error page in
        // handleDomainError.
        return null
    }

    /**
     * 顯示錯誤頁面
     */
    fun showErrorPage(isInitialLoad: Boolean = false, errorMessage: String? = null) {

        // 添加日志
        Logger.log("isInitialLoad: $isInitialLoad")

        // Nothing is shown when the WebView has no Context. The JavaScript object is registered
        // first and the HTML is loaded afterwards in the coroutine below, so the object is in
        // place before the page that calls it is loaded.
        webViewManager.getContext()?.let { context ->
            // 添加 JavaScript 接口
            webViewManager.addJsInterface(object {
                // Methods annotated with @JavascriptInterface can be called from the page. WebView
                // invokes them on one of its own background threads, so each method posts to the
                // main looper before it touches UI or launches into the Main scope.
                @JavascriptInterface
                fun loadDefaultDomain() {
                    // Called by the page's retry button. It probes the AppConfig default domain
                    // and, if that is reachable, copies the session and loads it. Otherwise it
                    // shows a toast and runs the full performDomainCheck sequence, which can end
                    // by rebuilding this same error page.
                    getContext()?.let { context ->
                        Handler(context.mainLooper).post {
                            // performDomainCheck and checkDomainAvailability are suspend
                            // functions, so the posted runnable starts a coroutine in scope
                            // instead of calling them directly.
                            scope.launch {
                                val defaultDomain = AppConfig.Domain.getDefaultDomain(context)
                                Logger.log("加載預設域名: $defaultDomain")

                                // Can take up to 5000 ms to connect plus 5000 ms to read. The
                                // retry button stays in its disabled loading state during this
                                // wait, because the page resets it only in its no-android branch.
                                val available = checkDomainAvailability(defaultDomain)

                                if (available) {
                                    showToast("正在重新连接")
                                    val currentDomain = DomainManager.getInstance().getCurrentDomain()
                                    copySessionCookie(currentDomain, defaultDomain)
                                    // Like handleInitialLoad, this path loads the default domain
                                    // without calling switchToDomain.
                                    webViewManager.loadUrl(defaultDomain)
                                } else {
                                    showToast("无法连接")
                                    // Falls back to probing the whole list and then the bootstrap
                                    // source. If everything fails, showErrorPage runs again,
                                    // registering the interface once more and reloading the page.
                                    performDomainCheck()
                                }
                            }
                        }
                    }
                }

                // Called by the page's preloadSupportList. The answer is delivered by evaluating
                // displaySupportOptions in the page rather than by a return value, because
                // getSupportLinkCached is a suspend call and finishes later.
                @JavascriptInterface
                fun getSupportList() {
                    // 在协程中获取客服列表并注入页面
                    webViewManager.getActivity()?.let { activity ->
                        Handler(activity.mainLooper).post {
                            scope.launch {
                                try {
                                    // Returns at most one entry, so the page's panel shows at most
                                    // one option.
                                    val supportLink = getSupportLinkCached(activity)

                                    if (supportLink != null) {
                                        val supportArray = JSONArray()
                                        // The keys emoji, linkUrl and name match the fields that
                                        // createSupportOption in the page reads.
                                        val supportObject = JSONObject().apply {
                                            put("emoji", supportLink.emoji)
                                            put("linkUrl", supportLink.linkUrl)
                                            put("name", supportLink.name)
                                            put("id", "support_link_special")
                                        }
                                        supportArray.put(supportObject)

                                        // JSONArray's string form is JSON, which is also a valid
                                        // JavaScript array literal, so it is spliced straight into
                                        // the call. The page's own 3000 ms timeout shows the
                                        // no-support state if no data has arrived by then.
                                        val script = "setTimeout(() => { displaySupportOptions($supportArray); }, 100);"
                                        webViewManager.evaluateJavascript(script, null)
                                        Logger.log("客服數據已注入")
                                    } else {
                                        // An empty array makes displaySupportOptions call
                                        // showNoSupportAvailable. That greys out and disables the
                                        // support avatar for the rest of the page's life.
                                        val emptyArray = "[]"
                                        val script = "setTimeout(() => { displaySupportOptions($emptyArray); }, 100);"
                                        webViewManager.evaluateJavascript(script, null)
                                        Logger.log("無可用客服數據")
                                    }
                                } catch (e: Exception) {
                                    // Any failure while reading the support list ends the same way
                                    // as an empty list, so the page always gets an answer.
                                    Logger.log("獲取客服列表異常: ${e.message}")
                                    // 异常时设置空数组，显示无客服状态
                                    val emptyArray = "[]"
                                    val script = "setTimeout(() => { displaySupportOptions($emptyArray); }, 100);"
                                    webViewManager.evaluateJavascript(script, null)
                                }
                            }
                        }
                    }
                }

                // Called when the user picks a support option, with the linkUrl and name taken
                // from the injected data.
                @JavascriptInterface
                fun openSupportUrl(url: String, name: String) {
                    // 在主线程打开链接
                    webViewManager.getActivity()?.let { activity ->
                        Handler(activity.mainLooper).post {
                            try {
                                // ACTION_VIEW hands the link to whatever app handles its scheme.
                                // FLAG_ACTIVITY_NEW_TASK lets that app start in its own task.
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                activity.startActivity(intent)
                                Logger.log("打開客服連結: $name - $url")
                            } catch (e: Exception) {
                                // Includes the case where no installed app can open the link and
                                // startActivity throws ActivityNotFoundException. The user sees a
                                // toast instead of a crash.
                                Logger.log("打開客服連結失敗: ${e.message}")
                                showToast("無法打開客服連結")
                            }
                        }
                    }
                }
            }, "android")

            // 在协程中准备调试信息并显示页面
            scope.launch {
                // 準備數據
                val domainManager = DomainManager.getInstance()
                // Only the domain list is read here. It feeds the details section of the page.
                val allDomains = domainManager.getDomains()

                // 構建域名詳細信息
                val domainDetails = buildString {
                    if (allDomains.isNotEmpty()) {
                        val displayDomains = allDomains.take(5)
                        displayDomains.forEach { domain ->
                            val domainName = domain.removePrefix("https://").removeSuffix("/")
                            append("<div class=\"mini-detail\">• $domainName</div>")
                        }
                        if (allDomains.size > 5) {
                            append("<div class=\"mini-detail\">• 等${allDomains.size}個域名</div>")
                        }
                    } else {
                        // An empty list shows this single line instead of domain entries.
                        append("<div class=\"mini-detail\">使用預設域名</div>")
                    }
                }

                // 在主线程显示页面
                Handler(context.mainLooper).post {
                    // Posted to the main looper even though the scope already runs on Main. The
                    // page is built in a later message, after the current one finishes.
                    displayErrorPageWithDebugInfo(
                        isInitialLoad,
                        errorMessage,
                        domainDetails
                    )
                }
            }
        }
    }

    /**
     * Builds the whole error page as one HTML string, filling in the title, message, domain
     * details and button labels, then loads it into the WebView on the main thread. The page's
     * script reaches Kotlin only through the android object that showErrorPage registers.
     */
    private fun displayErrorPageWithDebugInfo(
        isInitialLoad: Boolean,
        errorMessage: String?,
        debugInfo: String
    ) {
        // 错误提示文本
        val titleText = if (isInitialLoad) "初始线路连接失败" else "暂时无法访问，请稍后再试"

        // A null message gives the default text. Any other value is inserted as it stands, so it
        // is parsed as HTML, not as plain text.
        val errorMessageHtml = if (errorMessage != null) {
            """
                        <div class="error-message">$errorMessage</div>
                    """
        } else {
            """
                        <div class="error-message">无法连接到服务器，请稍後重试</div>
                    """
        }

        // 按钮文本
        val buttonText = if (isInitialLoad) "切换线路" else "点击重试"
        // Gives the same label as buttonText for both flag values. The page's script uses it to
        // restore the button label in its branch where no android object exists.
        val changeLineText = if (!isInitialLoad) "点击重试" else "切换线路"

        // A Kotlin raw string, so $name and ${...} inside it are Kotlin templates. Any JavaScript
        // template literal or literal dollar sign added to the page must be written as ${'$'}, or
        // Kotlin will substitute it or fail to compile. trimIndent removes the leading indentation
        // shared by all lines.
        val htmlContent = """
            <!DOCTYPE html>
            <html lang="zh-CN">
            <head>
                <meta charset="UTF-8">
                <meta name="viewport" content="width=device-width, initial-scale=1.0">
                <title>连接失败</title>
                <style>
                    * {
                        margin: 0;
                        padding: 0;
                        box-sizing: border-box;
                        -webkit-tap-highlight-color: transparent;
                        -webkit-touch-callout: none;
                        -webkit-user-select: none;
                        user-select: none;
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

                    .button-container {
                        display: flex;
                        justify-content: center;
                        align-items: center;
                    }

                    .retry-button {
                        background: linear-gradient(135deg, #dc3b40 0%, #c73235 100%);
                        color: white;
                        border: none;
                        padding: 18px 36px;
                        border-radius: 30px;
                        font-size: 16px;
                        font-weight: 600;
                        cursor: pointer;
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        box-shadow: 0 4px 12px rgba(220, 59, 64, 0.3);
                        max-width: 280px;
                        letter-spacing: 0.5px;
                        min-height: 56px;
                        position: relative;
                        overflow: hidden;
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

                    .retry-button:active {
                        transform: translateY(0);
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

                    /* 客服助手樣式 */
                    .support-assistant {
                        position: fixed;
                        bottom: 30px;
                        right: 30px;
                        z-index: 1000;
                        display: flex;
                        flex-direction: column;
                        align-items: flex-end;
                        /* 確保不影響子元素的層級 */
                        pointer-events: none;
                    }
                    
                    .support-assistant > * {
                        pointer-events: auto;
                    }

                    /* 超強力禁用點擊高亮的客服頭像 */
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
                        
                        /* 超強力禁用所有點擊高亮 */
                        -webkit-tap-highlight-color: rgba(0,0,0,0) !important;
                        -webkit-tap-highlight-color: transparent !important;
                        tap-highlight-color: transparent !important;
                        -webkit-touch-callout: none !important;
                        -webkit-user-select: none !important;
                        user-select: none !important;
                        outline: 0 !important;
                        outline: none !important;
                        border: none !important;
                        -webkit-appearance: none !important;
                        appearance: none !important;
                        background-clip: padding-box !important;
                        transform: translateZ(0) !important;
                        will-change: transform !important;
                        backface-visibility: hidden !important;
                        -webkit-backface-visibility: hidden !important;
                    }

                    .support-avatar:hover,
                    .support-avatar:focus,
                    .support-avatar:active,
                    .support-avatar.active {
                        transform: translateZ(0) scale(1.05) translateY(-2px) !important;
                        box-shadow: 0 12px 35px rgba(93, 173, 226, 0.5) !important;
                        outline: none !important;
                        -webkit-tap-highlight-color: transparent !important;
                    }

                    .avatar-face {
                        font-size: 28px;
                        pointer-events: none;
                    }

                    .online-indicator {
                        position: absolute;
                        bottom: 4px;
                        right: 4px;
                        width: 16px;
                        height: 16px;
                        background: #2ecc71;
                        border: 3px solid white;
                        border-radius: 50%;
                        box-shadow: 0 2px 4px rgba(0, 0, 0, 0.2);
                        pointer-events: none;
                    }

                    /* 修復後的對話泡泡樣式 - 統一定義 */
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
                        /* 防止點擊高亮 */
                        -webkit-tap-highlight-color: transparent;
                        -webkit-user-select: none;
                        user-select: none;
                        /* 確保在不同設備上的顯示一致性 */
                        backface-visibility: hidden;
                        will-change: transform, opacity;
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
                        /* 確保文字不會換行 */
                        overflow: hidden;
                        text-overflow: ellipsis;
                    }

                    .chat-bubble.hidden {
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(15px) scale(0.9) translateZ(0);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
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

                    /* 客服選項面板 */
                    .support-panel {
                        position: absolute;
                        bottom: 70px;
                        right: 0;
                        width: 280px;
                        max-width: calc(100vw - 60px);
                        background: white;
                        border-radius: 16px;
                        box-shadow: 0 12px 40px rgba(0, 0, 0, 0.15);
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(20px) scale(0.9);
                        transition: all 0.3s ease;
                        border: 1px solid #e9ecef;
                        overflow: hidden;
                        margin-bottom: 10px;
                        -webkit-transform: translateY(20px) scale(0.9);
                        will-change: transform, opacity;
                    }

                    .support-panel.show {
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) scale(1);
                        -webkit-transform: translateY(0) scale(1);
                    }

                    .support-list {
                        max-height: 300px;
                        overflow-y: auto;
                        -webkit-overflow-scrolling: touch;
                    }

                    .support-option {
                        display: flex;
                        align-items: center;
                        padding: 16px 20px;
                        cursor: pointer;
                        transition: background-color 0.2s ease;
                        border: none;
                        width: 100%;
                        text-align: left;
                        background: white;
                        border-bottom: 1px solid #f1f3f4;
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                        
                        /* 禁用點擊高亮 */
                        -webkit-tap-highlight-color: transparent !important;
                        -webkit-touch-callout: none !important;
                        -webkit-user-select: none !important;
                        user-select: none !important;
                        outline: none !important;
                        -webkit-appearance: none !important;
                        appearance: none !important;
                    }

                    .support-option:hover {
                        background: #f8f9fa;
                    }

                    .support-option:active {
                        background: #e8f4fd;
                    }

                    .overlay {
                        position: fixed;
                        top: 0;
                        left: 0;
                        right: 0;
                        bottom: 0;
                        width: 100vw;
                        height: 100vh;
                        background: transparent;  /* 完全移除背景陰影 */
                        z-index: 999;
                        display: none;
                        opacity: 0;
                        visibility: hidden;
                        transition: opacity 0.3s ease, visibility 0.3s ease;
                        cursor: pointer;
                        pointer-events: auto;
                    }

                    .overlay.show {
                        display: block;
                        opacity: 1;
                        visibility: visible;
                        pointer-events: auto;
                    }







                    /* 對話泡泡 */


                    .chat-bubble.hidden {
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(10px) scale(0.9);
                    }

                    .bubble-content {
                        font-size: 14px;
                        font-weight: 500;
                        line-height: 1.4;
                        text-align: center;
                        position: relative;
                        z-index: 1;
                        transition: opacity 0.3s ease-in-out;
                    }

                    .bubble-tail {
                        position: absolute;
                        bottom: -7px;
                        right: 20px;
                        width: 12px;
                        height: 12px;
                        background: white;
                        border-right: 1px solid #4a90e2;
                        border-bottom: 1px solid #4a90e2;
                        transform: rotate(45deg);
                        border-radius: 0 0 2px 0;
                    }



                    /* 客服頭像 */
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
                        outline: none;
                        border: none;
                        transform: translateZ(0);
                        will-change: transform;
                        z-index: 1001;  /* 確保頭像在最上層 */
                    }



                    .support-avatar:hover,
                    .support-avatar.active {
                        transform: translateZ(0) scale(1.05) translateY(-2px);
                        box-shadow: 0 12px 35px rgba(93, 173, 226, 0.5);
                    }

                    /* 頭像表情 */
                    .avatar-face {
                        font-size: 28px;
                    }



                    /* 在線狀態指示器 */
                    .online-indicator {
                        position: absolute;
                        top: 2px;
                        right: 2px;
                        width: 16px;
                        height: 16px;
                        background: #4CAF50;
                        border: 3px solid white;
                        border-radius: 50%;

                    }





                    /* 客服選項面板 */
                    .support-panel {
                        position: absolute;
                        bottom: 70px;
                        right: 0;
                        width: 280px;
                        max-width: calc(100vw - 60px);
                        background: white;
                        border-radius: 16px;
                        box-shadow: 0 8px 24px rgba(0, 0, 0, 0.12);
                        opacity: 0;
                        visibility: hidden;
                        transform: translateY(20px) scale(0.95);
                        transition: all 0.3s cubic-bezier(0.4, 0, 0.2, 1);
                        border: 1px solid #e1e8ed;
                        overflow: hidden;
                        margin-bottom: 10px;
                        pointer-events: auto;
                        touch-action: manipulation;
                        z-index: 1001;  /* 確保在最上層 */
                    }

                    .support-panel.show {
                        opacity: 1;
                        visibility: visible;
                        transform: translateY(0) scale(1);
                        -webkit-transform: translateY(0) scale(1);
                    }

                    .support-list {
                        max-height: 300px;
                        overflow-y: auto;
                        -webkit-overflow-scrolling: touch;
                        padding-top: 8px;
                        /* 確保滾動區域可以接收觸摸事件 */
                        pointer-events: auto;
                        touch-action: pan-y;
                    }

                    .support-option {
                        display: flex;
                        align-items: center;
                        padding: 18px 20px;
                        cursor: pointer;
                        transition: background-color 0.2s ease, transform 0.2s ease;
                        border: none;
                        width: 100%;
                        text-align: left;
                        background: white;
                        border-bottom: 1px solid #f8f9fa;
                        outline: none;
                    }

                    .support-option:hover {
                        background: #f8f9fa;
                        transform: translateX(2px);
                    }

                    .support-option:active {
                        background: #e3f2fd;
                    }

                    .support-option:last-child {
                        border-bottom: none;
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
                        color: #cccccc;
                        opacity: 0.7;
                        transition: all 0.2s ease;
                        margin-left: 8px;
                    }

                    .support-option:hover .option-arrow {
                        opacity: 1;
                        color: #3498DB;
                        transform: translateX(2px);
                    }

                    .support-option.connecting {
                        background: #EBF5FB;
                        pointer-events: none;
                    }

                    .support-option.connecting .option-arrow {
                        opacity: 1;
                        color: #FF9800;
                        animation: spin 1s linear infinite;
                    }

                    .support-option.connecting .status-dot {
                        background: #FF9800;
                        animation: spin 1s linear infinite;
                    }

                    .panel-footer {
                        padding: 16px 20px;
                        background: #f8f9fa;
                        text-align: center;
                        border-top: 1px solid #f0f0f0;
                    }

                    .footer-text {
                        font-size: 10px;
                        color: #8899a6;
                        line-height: 1.4;
                    }



                    /* 載入骨架屏 */
                    .loading-skeleton {
                        padding: 8px 0 0 0;
                    }

                    .skeleton-item {
                        display: flex;
                        align-items: center;
                        padding: 18px 20px;
                        border-bottom: 1px solid #f8f9fa;
                    }

                    .skeleton-avatar {
                        width: 40px;
                        height: 40px;
                        border-radius: 50%;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        margin-right: 12px;
                    }

                    .skeleton-info {
                        flex: 1;
                    }

                    .skeleton-text {
                        height: 14px;
                        background: linear-gradient(90deg, #f0f0f0 25%, #e0e0e0 50%, #f0f0f0 75%);
                        background-size: 200% 100%;
                        animation: loading 1.5s infinite;
                        border-radius: 4px;
                        margin-bottom: 6px;
                    }

                    .skeleton-text.short {
                        width: 60%;
                        height: 10px;
                    }

                    @keyframes loading {
                        0% { background-position: 200% 0; }
                        100% { background-position: -200% 0; }
                    }

                    /* 响应式 */
                    @media (max-width: 480px) {
                        .error-container {
                            padding: 30px 15px;
                            margin-bottom: 120px;
                        }
                        
                        .support-assistant {
                            bottom: 20px;
                            right: 20px;
                        }
                        
                        .chat-bubble {
                            bottom: 70px;
                            right: 5px;
                            max-width: 180px;
                            font-size: 13px;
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
                    <div class="subtitle">$titleText</div>
                    
                    $errorMessageHtml
                    
                    <div class="details-section">
                        $debugInfo
                    </div>
                    
                    <div class="button-container">
                    <button class="retry-button" onclick="handleRetry()">
                        <span id="buttonText">$buttonText</span>
                    </button>
                    </div>
                </div>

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
                                    buttonText.innerHTML = '$changeLineText';
                                    button.disabled = false;
                                }, 2000);
                            }
                        }, 500);
                    }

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
                        if (!isPanelOpen) {
                            messageInterval = setInterval(() => {
                                if (!isPanelOpen) {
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
                        const onlineIndicator = document.querySelector('.online-indicator'); // 修正選擇器名稱
                        
                        console.log('showNoSupportAvailable called');
                        
                        // 停止消息輪播
                        stopMessageRotation();
                        
                        // 清理任何現有的無客服間隔
                        if (window.noSupportInterval) {
                            clearInterval(window.noSupportInterval);
                        }
                        
                        // 更新頭像為灰色並禁用
                        if (avatarFace) {
                            avatarFace.textContent = '👩‍💼';
                            avatarFace.style.filter = 'grayscale(100%)';
                            avatarFace.style.opacity = '0.6';
                        }
                        
                        // 更新狀態指示器為灰色
                        if (onlineIndicator) {
                            onlineIndicator.style.background = '#999999';
                            onlineIndicator.style.border = '3px solid white';
                            console.log('Status indicator updated to gray');
                        } else {
                            console.log('Online indicator not found');
                        }
                        
                        // 更新對話泡泡文字為友好提示
                        if (chatBubble && bubbleContent) {
                            const noSupportMessages = [
                                '暂无在线客服',
                                '稍后将为您服务',
                                '感谢您的耐心等待'
                            ];
                            let noSupportIndex = 0;
                            
                            // 設置初始文字
                            bubbleContent.textContent = noSupportMessages[0];
                            chatBubble.style.opacity = '1';
                            chatBubble.style.visibility = 'visible';
                            chatBubble.classList.remove('hidden');
                            
                            // 開始友好提示輪播
                            const noSupportInterval = setInterval(() => {
                                noSupportIndex = (noSupportIndex + 1) % noSupportMessages.length;
                                bubbleContent.style.opacity = '0';
                                setTimeout(() => {
                                    bubbleContent.textContent = noSupportMessages[noSupportIndex];
                                    bubbleContent.style.opacity = '1';
                                }, 150);
                            }, 4000);
                            
                            // 保存間隔ID以便清理
                            window.noSupportInterval = noSupportInterval;
                        }
                        
                        // 完全禁用頭像點擊 - 修改樣式和移除所有事件
                        if (supportAvatar) {
                            // 更新樣式
                            supportAvatar.style.cursor = 'not-allowed';
                            supportAvatar.style.opacity = '0.6';
                            supportAvatar.style.filter = 'grayscale(30%)';
                            supportAvatar.style.pointerEvents = 'none'; // 完全禁用指針事件
                            
                            // 克隆節點來移除所有事件監聽器
                            const newAvatar = supportAvatar.cloneNode(true);
                            supportAvatar.parentNode.replaceChild(newAvatar, supportAvatar);
                            
                            console.log('Support avatar disabled completely');
                        }
                        
                        // 設置全局標記，防止任何面板操作
                        window.supportDisabled = true;
                        
                        // 確保面板關閉且無法開啟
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
                        
                        // 強制關閉面板狀態
                        isPanelOpen = false;
                        
                        console.log("客服功能已完全禁用：暂无在线客服");
                    }

                    function toggleSupportPanel() {
                        // 檢查是否已禁用客服功能
                        if (window.supportDisabled) {
                            console.log("客服功能已禁用，無法開啟面板");
                            return false; // 明確返回false
                        }
                        
                        if (isLoading) return false;
                        
                        if (!isPanelOpen) {
                            return openSupportPanel();
                        } else {
                            return closeSupportPanel();
                        }
                    }

                    function openSupportPanel() {
                        // 雙重檢查是否禁用
                        if (window.supportDisabled) {
                            console.log("客服已禁用，拒絕開啟面板");
                            return false;
                        }
                        
                        if (isPanelOpen) return false;
                        
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        // 再次檢查元素的 pointerEvents 狀態
                        if (avatar && avatar.style.pointerEvents === 'none') {
                            console.log("頭像已禁用指針事件，拒絕開啟面板");
                            return false;
                        }
                        
                        if (panel && avatar && overlay) {
                            // 隱藏對話泡泡
                            if (chatBubble) {
                                chatBubble.classList.add('hidden');
                            }
                            stopMessageRotation();
                            
                            overlay.classList.add('show');
                            panel.classList.add('show');
                            avatar.classList.add('active');
                            isPanelOpen = true;
                            
                            // 如果已有緩存數據，直接顯示
                            if (supportListCache && supportListCache.length > 0) {
                                displaySupportOptions(supportListCache);
                            } else if (!supportListLoaded) {
                                // 只在第一次時載入
                                loadSupportOptions();
                            }
                            return true;
                        }
                        return false;
                    }

                    function closeSupportPanel() {
                        console.log('closeSupportPanel called, isPanelOpen:', isPanelOpen);
                        
                        const panel = document.getElementById('supportPanel');
                        const avatar = document.querySelector('.support-avatar');
                        const overlay = document.getElementById('overlay');
                        const chatBubble = document.getElementById('chatBubble');
                        
                        if (panel && avatar && overlay) {
                            overlay.classList.remove('show');
                            panel.classList.remove('show');
                            avatar.classList.remove('active');
                            isPanelOpen = false;
                            
                            // 顯示對話泡泡
                            if (chatBubble) {
                                setTimeout(() => {
                                    chatBubble.classList.remove('hidden');
                                }, 300);
                            }
                            startMessageRotation();
                        }
                    }

                    function preloadSupportList() {
                        if (supportListLoaded) return;
                        
                        supportListLoaded = true;
                        
                        if (typeof android !== 'undefined' && android.getSupportList) {
                            console.log('開始獲取客服列表...');
                            
                            // 嘗試獲取客服列表
                            android.getSupportList();
                            
                            // 設置超時，如果3秒內沒有收到數據，顯示無客服狀態
                            setTimeout(() => {
                                if (!supportListCache || supportListCache.length === 0) {
                                    console.log("客服列表獲取超時或為空，顯示無客服狀態");
                                    showNoSupportAvailable();
                                }
                            }, 3000);
                        } else {
                            // 如果無法獲取客服列表，立即顯示無客服狀態
                            console.log("無法訪問Android接口，顯示無客服狀態");
                            setTimeout(() => {
                                showNoSupportAvailable();
                            }, 500); // 稍微延遲以確保DOM完全載入
                        }
                    }

                    function loadSupportOptions() {
                        if (supportListLoaded && supportListCache) {
                            // 如果已有緩存數據，直接顯示
                            displaySupportOptions(supportListCache);
                            return;
                        }
                        
                        const supportList = document.getElementById('supportList');
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        
                        isLoading = true;
                        
                        if (loadingSkeleton) {
                            loadingSkeleton.style.display = 'block';
                        }
                        
                        // 如果還沒載入過，嘗試預載
                        if (!supportListLoaded) {
                            preloadSupportList();
                        }
                        
                        // 如果仍然沒有數據，顯示載入中
                        setTimeout(() => {
                            if (!supportListCache) {
                                if (supportList) {
                                    supportList.innerHTML = '<div style="padding: 40px 20px; text-align: center; color: #8899a6;">正在載入客服列表...</div>';
                                }
                            }
                        }, 500);
                    }

                    function displaySupportOptions(supportData) {
                        const supportList = document.getElementById('supportList');
                        const loadingSkeleton = document.getElementById('loadingSkeleton');
                        
                        console.log('displaySupportOptions called with data:', supportData);
                        
                        // 檢查是否為空或無效數據
                        if (!supportData || supportData.length === 0) {
                            console.log('客服數據為空，顯示無客服狀態');
                            showNoSupportAvailable();
                            return;
                        }
                        
                        // 緩存數據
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
                                '<span class="option-avatar-emoji">' + (option.emoji || '👤') + '</span>' +
                            '</div>' +
                            '<div class="option-info">' +
                                '<div class="option-name">' + option.name + '</div>' +
                                '<div class="option-status">' +
                                    '<div class="status-dot"></div>' +
                                    '在线服务中' +
                                '</div>' +
                            '</div>' +
                            '<svg class="option-arrow" viewBox="0 0 24 24" fill="currentColor">' +
                                '<path d="M8.59,16.58L13.17,12L8.59,7.41L10,6L16,12L10,18L8.59,16.58Z"/>' +
                            '</svg>';

                        // 直接為按鈕添加點擊事件
                        button.addEventListener('click', function(e) {
                            e.preventDefault();
                            e.stopPropagation();
                            console.log('Support option clicked:', option.name, option.linkUrl);
                            
                            const optionData = {
                                name: option.name,
                                linkUrl: option.linkUrl
                            };
                            selectSupportOption(optionData, button);
                        });

                        return button;
                    }

                    function selectSupportOption(option, element) {
    element.classList.add('connecting');
    
    const statusElement = element.querySelector('.option-status');
    const avatarFace = document.querySelector('.avatar-face'); // 修正選擇器
    
    statusElement.innerHTML = 
        '<div class="status-dot" style="background: #FF9800;"></div>' +
        '正在連接...';
    
    if (avatarFace) {
        avatarFace.textContent = '🔄';
    }

    setTimeout(() => {
        if (typeof android !== 'undefined' && android.openSupportUrl) {
            android.openSupportUrl(option.linkUrl, option.name);
        } else {
            window.open(option.linkUrl, '_blank');
            console.log('連接客服:', option.name, option.linkUrl);
        }

        if (avatarFace) {
            avatarFace.textContent = '✅';
        }

        setTimeout(() => {
            closeSupportPanel();
            
            setTimeout(() => {
                element.classList.remove('connecting');
                statusElement.innerHTML = 
                    '<div class="status-dot"></div>' +
                    '在线服务中';
                if (avatarFace) {
                    avatarFace.textContent = '👩‍💼'; // 修正這裡
                }
            }, 500);
        }, 1500);
    }, 1200);
}

                    // 初始化
                    document.addEventListener('DOMContentLoaded', function() {
                        const retryButton = document.querySelector('.retry-button');
                        
                        // 重试按钮触摸反馈
                        if (retryButton) {
                            retryButton.addEventListener('touchstart', function() {
                            if (!this.disabled) {
                                this.style.transform = 'scale(0.98)';
                            }
                        });
                        
                            retryButton.addEventListener('touchend', function() {
                            this.style.transform = '';
                        });
                        }
                        

                        
                        // 啟動消息輪播
                        setTimeout(() => {
                            startMessageRotation();
                        }, 2000);
                        
                        // 預載客服列表（後台獲取）
                        setTimeout(() => {
                            preloadSupportList();
                        }, 1000);
                        
                        // 阻止所有點擊高亮
                        function preventTapHighlight() {
                            // 阻止客服頭像的點擊高亮
                            const avatar = document.querySelector('.support-avatar');
                            if (avatar) {
                                avatar.addEventListener('touchstart', function(e) {
                                    e.preventDefault();
                                    e.stopPropagation();
                                }, { passive: false });
                                
                                avatar.addEventListener('touchend', function(e) {
                                    e.preventDefault();
                                    e.stopPropagation();
                                    // 手動觸發點擊事件
                                    if (!isPanelOpen) {
                                        openSupportPanel();
                                    } else {
                                        closeSupportPanel();
                                    }
                                }, { passive: false });
                                
                                avatar.addEventListener('click', function(e) {
                                    e.preventDefault();
                                    e.stopPropagation();
                                }, { passive: false });
                            }
                            
                            // 阻止客服選項的點擊高亮，但保留滾動功能
                            let startY = 0;
                            let isScrolling = false;
                            
                            document.addEventListener('touchstart', function(e) {
                                if (e.target.closest('.support-list')) {
                                    startY = e.touches[0].clientY;
                                    isScrolling = false;
                                }
                            }, { passive: true });
                            
                            document.addEventListener('touchmove', function(e) {
                                if (e.target.closest('.support-list')) {
                                    const currentY = e.touches[0].clientY;
                                    const diffY = Math.abs(currentY - startY);
                                    if (diffY > 10) { // 如果移動距離超過10px，認為是滾動
                                        isScrolling = true;
                                    }
                                }
                            }, { passive: true });
                            
                            document.addEventListener('click', function(e) {
                                if (e.target.closest('.support-option') && !isScrolling) {
                                    e.preventDefault();
                                    e.stopPropagation();
                                    
                                    // 手動處理客服選項點擊
                                    const option = e.target.closest('.support-option');
                                    const optionData = {
                                        name: option.querySelector('.option-name').textContent,
                                        linkUrl: option.getAttribute('data-url')
                                    };
                                    selectSupportOption(optionData, option);
                                }
                            }, { passive: false });
                        }
                        
                        // 初始化防高亮
                        preventTapHighlight();
                        
                        // 鍵盤支援
                        document.addEventListener('keydown', function(e) {
                            if (e.key === 'Escape' && isPanelOpen) {
                                closeSupportPanel();
                            }
                        });

                        // 遮罩層點擊關閉 - 檢查點擊位置是否在面板外
                        const overlay = document.getElementById('overlay');
                        if (overlay) {
                            overlay.addEventListener('click', function(e) {
                                // 檢查點擊位置是否在 support-panel 內
                                const supportPanel = document.getElementById('supportPanel');
                                if (supportPanel && !supportPanel.contains(e.target)) {
                                    console.log('Overlay clicked outside panel');
                                    e.preventDefault();
                                    e.stopPropagation();
                                    closeSupportPanel();
                                }
                            });
                            
                            // 添加觸摸事件支持 - 使用座標檢測
                            overlay.addEventListener('touchend', function(e) {
                                const supportPanel = document.getElementById('supportPanel');
                                if (!supportPanel) return;
                                
                                // 獲取觸摸座標
                                const touch = e.changedTouches[0] || e.touches[0];
                                const touchX = touch.clientX;
                                const touchY = touch.clientY;
                                
                                // 獲取面板的位置和大小
                                const panelRect = supportPanel.getBoundingClientRect();
                                
                                // 檢查觸摸點是否在面板範圍內
                                const isInsidePanel = touchX >= panelRect.left && 
                                                    touchX <= panelRect.right && 
                                                    touchY >= panelRect.top && 
                                                    touchY <= panelRect.bottom;
                                
                                console.log('Touch coordinates:', touchX, touchY);
                                console.log('Panel rect:', panelRect);
                                console.log('Is inside panel:', isInsidePanel);
                                
                                // 只有觸摸在面板外才關閉
                                if (!isInsidePanel) {
                                    console.log('Touch outside panel - closing');
                                    e.preventDefault();
                                    e.stopPropagation();
                                    closeSupportPanel();
                                } else {
                                    console.log('Touch inside panel - not closing');
                                    // 不阻止事件，讓客服選項可以正常處理點擊
                                }
                            }, { passive: false });
                        }

                        // 防止點擊面板內容時關閉
                        const supportPanel = document.getElementById('supportPanel');
                        if (supportPanel) {
                            supportPanel.addEventListener('click', function(e) {
                                e.stopPropagation();
                            });
                            
                            supportPanel.addEventListener('touchend', function(e) {
                                e.stopPropagation();
                            }, { passive: false });
                        }
                    });
                </script>
            </body>
            </html>
        """.trimIndent()

        // getContext() is asserted non-null here, so this throws if the WebView has no Context
        // when the method runs. showErrorPage calls this method only after its own earlier null
        // check has passed.
        webViewManager.getContext()!!.mainLooper.let { looper ->
            Handler(looper).post {
                // No base URL and no history URL are given. The page loads as standalone HTML and
                // relies only on its inline styles and scripts.
                webViewManager.loadDataWithBaseURL(
                    null,
                    htmlContent,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }

    /**
     * 顯示檢查頁面（可顯示進度）
     */
    private fun showCheckingPage(current: Int = 0, total: Int = 0) {
        // Shows a progress page while performFullDomainCheck probes domains; nothing is shown
        // without a Context. Each call loads a fresh page, so the animations restart with every
        // progress update.
        webViewManager.getContext()?.let { context ->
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

            // With total above zero the message reads, for current 2 and total 5, '正在检测可用线路：2/5'.
            // With total 0 it shows the generic text. Loading is posted to the main looper so the
            // WebView is touched only from the UI thread.
            Handler(context.mainLooper).post {
                webViewManager.loadDataWithBaseURL(
                    null,
                    html,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        }
    }


    /**
     * Holds the three fields that the error page's script needs for one support option.
     */
    private data class SupportLink(val emoji: String, val linkUrl: String, val name: String)

    /**
     * The first entry of SupportService's cached, sorted list; a relative link is resolved
     * against the current domain.
     */
    private suspend fun getSupportLinkCached(activity: Context): SupportLink? {
        /**
         * Returns null when the support service has no entries, and the page then shows its
         * no-support state.
         */
        val item = SupportService.getInstance(activity).getSupportList().firstOrNull() ?: return null
        /**
         * The current domain serves as the base for the item's link.
         */
        val baseUrl = DomainManager.getInstance().getCurrentDomain() ?: ""
        return SupportLink("\uD83D\uDC69\u200D\uD83D\uDCBC", item.getActualUrl(baseUrl.trimEnd('/')), item.name)
    }

    /**
     * Null once the WebView manager has no Context. The callers here check for that before using
     * the result.
     */
    private fun getContext() = webViewManager.getContext()

    private fun showToast(message: String) {
        // Does nothing without a Context. All callers here run on Main or inside a main-looper
        // handler, which satisfies Toast's need for a Looper thread.
        webViewManager.getContext()?.let { context ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
                // Placed near the top edge, centred horizontally, with a 150-pixel vertical
                // offset.
                setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 150)
                show()
            }
        }
    }

    /**
     * 檢查域名可用性
     * @param domain 要检查的域名
     * @return 是否可用
     */
    internal suspend fun checkDomainAvailability(domain: String): Boolean = withContext(Dispatchers.IO) {
        // Every domain probe in this class goes through here. The work runs on IO with 5000 ms
        // allowed for both connecting and reading, so the caller suspends instead of blocking its
        // thread.
        checkSingleDomain(domain, timeout = 5000)
    }

    /**
     * 檢查單個域名（HTTP/HTTPS）
     */
    private suspend fun checkSingleDomain(urlString: String, timeout: kotlin.Int): kotlin.Boolean {
        // Any exception, including a malformed URL, DNS failure, refused connection, TLS failure
        // or timeout, makes the result false instead of propagating.
        return try {
            val url = URL(urlString)
            // Only http and https are probed. Any other scheme returns false straight out of the
            // function, without opening a connection.
            val connection = when (url.protocol) {
                "https" -> {
                    // HTTPS 連接 - 使用系統預設的證書與主機名驗證
                    url.openConnection() as HttpsURLConnection
                }
                "http" -> {
                    url.openConnection() as HttpURLConnection
                }
                else -> return false
            }

            // Both timeouts apply to each connection, so a slow server can take close to 10000 ms
            // before the probe gives up.
            connection.apply {
                connectTimeout = timeout
                readTimeout = timeout
                // HEAD fetches only the status and headers. A server that rejects HEAD, for
                // instance with 405, is reported unavailable even if a GET would succeed.
                requestMethod = "HEAD"
                // Redirects are followed only within the same scheme. HttpURLConnection does not
                // follow a redirect between http and https, so such a response keeps its 3xx code
                // and fails the 2xx test.
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0")
            }

            try {
                connection.connect()
                val responseCode = connection.responseCode
                // Only 200 to 299 counts as available. Redirect, client-error and server-error
                // codes all give false.
                responseCode in 200..299
            } finally {
                // disconnect runs in finally, so the connection is released whether reading
                // responseCode succeeded or threw.
                connection.disconnect()
            }
        } catch (e: Exception) {
            false
        }

    }


    /**
     * 執行完整域名檢查 - 支持進度更新
     */
    private suspend fun performFullDomainCheck() {
        // Same sequence as performDomainCheck, but it shows a progress page and updates it before
        // each probe. Example with three domains: '0/3' appears first, then '1/3' while the first
        // is probed, and so on until one answers. The bootstrap pass afterwards shows no progress.
        withContext(Dispatchers.Main) {
            try {
                showToast("检测到当前线路不稳定")

                // Same readiness guard as performDomainCheck. The progress page has not been shown
                // yet at this point.
                if (!DomainManager.isInitialized()) {
                    Logger.log("DomainManager未初始化，無法執行完整域名檢查")
                    showErrorPage(true, "系統未就緒，請稍候重試")
                    return@withContext
                }

                val domainManager = DomainManager.getInstance()
                val currentDomain = domainManager.getCurrentDomain()
                val allDomains = domainManager.getDomains()
                
                // 顯示初始進度
                showCheckingPage(0, allDomains.size)

                // 依次检查每个域名，显示进度
                var foundIndex = -1
                // Checks domains in list order and stops at the first reachable one. foundIndex
                // stays -1 when none answers.
                for (i in allDomains.indices) {
                    // The progress page is reloaded before each probe, so it shows the position of
                    // the domain being probed, not the number already finished.
                    showCheckingPage(i + 1, allDomains.size)
                    if (checkDomainAvailability(allDomains[i])) {
                        foundIndex = i
                        break
                    }
                }

                // A found domain goes through the same order as in performDomainCheck: cookie
                // copy, then load, then switchToDomain.
                if (foundIndex >= 0) {
                    showToast("已找到可用线路")
                    copySessionCookie(currentDomain, allDomains[foundIndex])
                    webViewManager.loadUrl(allDomains[foundIndex])
                    domainManager.switchToDomain(allDomains[foundIndex])
                    return@withContext
                }

                // 原有域名全部失敗，嘗試 Bootstrap 降級
                Logger.log("❌ 手動檢查：所有域名失敗，嘗試 Bootstrap 降級策略")
                
                // At most one bootstrap fetch per run, as in performDomainCheck.
                val bootstrapSuccess = triggerBootstrapFallback()

                if (bootstrapSuccess) {
                    // Bootstrap 成功，使用原有流程重新檢測
                    Logger.log("✅ Bootstrap 獲取域名列表成功，使用原有流程重新檢測...")
                    
                    val updatedDomains = domainManager.getDomains()
                    // Re-reads the list after the bootstrap update and probes it without updating
                    // the progress page. The checking page stays on screen until a load or the
                    // error page replaces it.
                    val newDomain = updatedDomains.firstOrNull { checkDomainAvailability(it) }
                    
                    if (newDomain != null) {
                        Logger.log("✅ Bootstrap 重新檢測找到可用域名: $newDomain")
                        showToast("已找到可用线路")
                        copySessionCookie(currentDomain, newDomain)
                        webViewManager.loadUrl(newDomain)
                        domainManager.switchToDomain(newDomain)
                        return@withContext
                    } else {
                        Logger.log("❌ Bootstrap 域名也全部檢測失敗")
                    }
                }

                // 所有策略都失敗
                showToast("暂无可用线路")
                // Reached when neither the stored list nor the bootstrap list produced a reachable
                // domain.
                showErrorPage(false, "所有线路检测失败，请稍后重试")

            } catch (e: Exception) {
                Logger.log("域名检查失败: ${e.message}")
                // The exception's message becomes the page's message line.
                showErrorPage(false, "检查线路失败: ${e.message}")
            }
        }
    }

    /**
     * 解析錯誤類型 - 支援更多錯誤類型
     */
    private fun parseError(description: String?): ErrorType {
        // A null description becomes Other. Neither isApiError nor the main-frame branch acts on
        // Other, so such an error is only logged.
        if (description == null) return ErrorType.Other("Unknown error")

        // Branches are tested top to bottom and the first match wins, so their order decides the
        // type. "ERR_CONNECTION_RESET" is ConnectionReset, which isApiError counts, while
        // ConnectionRefused is not counted. "net::ERR_SSL_PROTOCOL_ERROR" matches the
        // SSL branch before the protocol branch is reached. "net::ERR_TIMED_OUT" contains no
        // "timeout", so it falls through to NetworkError. Moving a branch changes both API
        // counting and main-frame handling.
        return when {
            // 連接被拒絕或重置
            description.contains("ERR_CONNECTION_RESET") -> ErrorType.ConnectionReset
            description.contains("ERR_CONNECTION_REFUSED") -> ErrorType.ConnectionRefused

            // 連接超時或關閉
            description.contains("ERR_CONNECTION_TIMED_OUT") ||
                    description.contains("ERR_CONNECTION_CLOSED") ||
                    description.contains("timeout", ignoreCase = true) -> ErrorType.ConnectionTimeout

            // 網絡斷開
            description.contains("ERR_INTERNET_DISCONNECTED") ||
                    description.contains("ERR_NETWORK_CHANGED") ||
                    description.contains("ERR_NETWORK_DOWN") -> ErrorType.NoInternetConnection

            // DNS 相關錯誤
            description.contains("ERR_NAME_NOT_RESOLVED") ||
                    description.contains("dns", ignoreCase = true) ||
                    description.contains("ERR_NAME_RESOLUTION_FAILED") ||
                    description.contains("unknown host", ignoreCase = true) -> ErrorType.DnsError

            // 主機未找到
            description.contains("ERR_HOST_NOT_FOUND") -> ErrorType.HostNotFound

            // SSL 相關錯誤
            description.contains("SSL", ignoreCase = true) ||
                    description.contains("certificate", ignoreCase = true) -> ErrorType.SSL

            // 協議錯誤
            description.contains("ERR_HTTP2_PROTOCOL_ERROR") ||
                    description.contains("PROTOCOL_ERROR") -> ErrorType.ProtocolError

            // 空回應錯誤 (重要!)
            description.contains("ERR_EMPTY_RESPONSE") -> ErrorType.EmptyResponse

            // 一般網絡錯誤
            description.contains("ERR_NETWORK_IO_SUSPENDED") ||
                    description.contains("ERR_NETWORK_") ||
                    description.contains("net::ERR_") -> ErrorType.NetworkError

            else -> ErrorType.Other(description)
        }
    }

    /**
     * 主機名驗證，交由系統預設驗證器處理
     */
    class SSLPinningVerifier : HostnameVerifier {
        /**
         * Passes every decision to the platform's default hostname verifier and returns its answer
         * unchanged. It accepts exactly the hosts the default would accept.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }

    /**
     * Call this when the handler is no longer needed. It drops all per-host error counts and
     * cancels running checks and switches. The scope itself stays active, so later handleError
     * calls still work.
     */
    fun cleanup() {
        // 清理API错误记录
        apiErrorMap.clear()
        // cancelChildren cancels coroutines at their next suspension point. A probe that is
        // blocked in HttpURLConnection I/O finishes or times out before the cancellation takes
        // effect.
        scope.coroutineContext.cancelChildren()
    }
}
