package com.fennolio.global_android.web

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * WebView 錯誤處理器
 */
class WebViewErrorHandler(
    private val webViewManager: WebViewManager
) {

    @Volatile
    internal var isShowingErrorPage = false

    private var isSwitching = false
    private var lastSwitchTime = 0L

    /**
     * SupervisorJob keeps one failed domain check from cancelling the scope, so later checks can
     * still be launched.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val switchCooldown = 3000L
    private val switchLock = Any()

    private val apiErrorMap = ConcurrentHashMap<String, ApiErrorRecord>()
    private val apiErrorThreshold = 5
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
    private val errorPageDefenseScript = """<script>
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
        // find matches anywhere in the string, not only at the start. Returns null when no http or
        // https scheme is found.
        return domainPattern.find(url)?.groups?.get(1)?.value
    }

    /**
     * 判斷是否為API錯誤
     */
    private fun isApiError(errorType: ErrorType): Boolean {
        // Only server-side HTTP failures (code 500 and up) count as API errors. 4xx codes fall
        // through to false.
        return when (errorType) {
            is ErrorType.EmptyResponse -> true
            is ErrorType.NetworkError -> true
            is ErrorType.ProtocolError -> true
            is ErrorType.ConnectionReset -> true
            is ErrorType.HttpError -> errorType.code >= 500
            else -> false
        }
    }

    fun handleError(
        request: WebResourceRequest?,
        error: WebResourceError?,
        errorDescription: String?
    ) {
        // A null request or URL exits before anything is logged.
        val url = request?.url?.toString() ?: return
        
        // 更精確的錯誤類型判斷
        val errorType = parseError(errorDescription)
        // This is a plain substring test, so "/api/" in a query string also counts as an API call.
        val isApiCall = url.contains("/v1/") || url.contains("/api/")
        val domain = extractDomain(url)

        val errorDetails = """
    詳細錯誤信息:
    URL: $url
    域名: $domain
    錯誤類型: $errorType
    錯誤描述: $errorDescription
    是否API調用: $isApiCall
    """.trimIndent()

        Logger.log(errorDetails)

        // 檢查是否為API錯誤
        if (isApiCall && domain != null && isApiError(errorType)) {
            // API errors return here. Even a main-frame request that matches never marks the
            // domain unavailable below.
            handleApiError(url, domain, errorType)
            return
        }

        // 如果是主要請求失敗，立即標記域名不可用
        if (request?.isForMainFrame == true) {
            if (domain != null) {
                // 構建完整的域名URL格式
                val fullDomainUrl = when {
                    // The scheme is kept so the key passed to the health checker carries the same
                    // scheme as the failed URL.
                    url.startsWith("https://") -> "https://$domain"
                    url.startsWith("http://") -> "http://$domain"
                    else -> domain
                }
                
                Logger.log("🚨 WebView主頁面錯誤，立即標記域名不可用: $fullDomainUrl (錯誤: $errorDescription)")
                
                DomainManager.getInstance().healthChecker.updateAvailability(
                    fullDomainUrl,
                    false,
                    "WebView主頁面錯誤: $errorDescription"
                )
            }

            // 根據錯誤類型決定是否進行域名切換
            when {
                // Every network-level error type gets the same domain check. Each call launches a
                // new coroutine, so repeated errors can start several checks.
                errorType is ErrorType.SSL -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.DnsError -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.EmptyResponse -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.ConnectionReset -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.ConnectionRefused -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.ConnectionTimeout -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.HostNotFound -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.NoInternetConnection -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.NetworkError -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.ProtocolError -> {
                    scope.launch { performDomainCheck() }
                }
                errorType is ErrorType.HttpError -> {
                    // HTTP錯誤碼處理 - 5xx服務器錯誤才觸發域名切換
                    Logger.log("🔍 檢測到HTTP錯誤: 狀態碼=${errorType.code}")
                    // 4xx codes are treated as client faults and never trigger a domain check.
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
}
