/*
 * Owns one process-wide WebView: it builds and configures the view, attaches it to a MainActivity
 * container, picks and loads a domain, and watches navigations, finished pages, SSL errors and
 * console messages for signs that a configured domain was sent elsewhere. initializeWebView must
 * run first, or attachToActivity triggers it; while the weak view reference is empty, most public
 * methods quietly do nothing. When a navigation or finished page leaves the domain list, a
 * business-domain SSL error arrives, or a console message reports a cross-origin block naming a
 * listed domain, that domain is marked unavailable in DomainManager's health checker and
 * WebViewErrorHandler.handleDomainError takes over. Page loads go through loadUrl, and background
 * work runs in a main-thread coroutine scope that cleanup cancels before it drops the singleton.
 */
package com.fennolio.global_android.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.fennolio.global_android.MainActivity
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Singleton and lifecycle observer; the pause/resume handling exists both as observer callbacks
 * and as plain methods that callers can invoke directly.
 */
class WebViewManager private constructor() : DefaultLifecycleObserver {
    companion object {
        @Volatile
        private var instance: WebViewManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads that both saw null from creating
         * two managers. After cleanup sets instance to null, the next call builds a fresh manager
         * with a new scope and latch.
         */
        fun getInstance(): WebViewManager {
            return instance ?: synchronized(this) {
                instance ?: WebViewManager().also { instance = it }
            }
        }

        /**
         * stopAndKillJs injects this to freeze the current page. It stops loading and clears every
         * timeout and interval id from 0 up to a newly allocated id. It makes location.href ignore
         * writes and read as about:blank, turns assign/replace/reload into no-ops, and removes
         * meta refresh tags. Each step has its own try, so one failing step does not skip the
         * rest.
         */
        private const val KILL_SCRIPT = """(function(){
  try {
    if (window.stop) { window.stop(); }
    var maxId = setTimeout(function(){}, 0);
    for (var i = 0; i <= maxId; i++) {
      try { clearTimeout(i); } catch(e) {}
      try { clearInterval(i); } catch(e) {}
    }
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
    try {
      var metas = document.querySelectorAll('meta[http-equiv="refresh" i]');
      for (var j = 0; j < metas.length; j++) {
        if (metas[j].parentNode) {
          metas[j].parentNode.removeChild(metas[j]);
        }
      }
    } catch(e) {}
  } catch(e) {}
})();"""
    }

    /**
     * Every read goes through get(), so a cleared reference is treated the same as no view and the
     * caller skips its work.
     */
    private var webView: WeakReference<WebView>? = null
    // Until attachToActivity puts the view in a container, only this keeps it from being collected.
    private var createdWebView: WebView? = null
    /**
     * Weak, so a finished activity can be collected; loading indicators, external apps and file
     * choosers are skipped once it is gone.
     */
    private var activity: WeakReference<MainActivity>? = null
    /**
     * Set by initializeWebView and then flipped by page callbacks: cleared when a non-about: page
     * starts, set when one finishes.
     */
    private var isInitialized = false
    /**
     * Re-entry guard; a second call while this is true returns false instead of waiting.
     */
    private var isInitializing = false
    /**
     * Time of the last business-domain SSL error that was acted on; it is written from the
     * WebViewClient callback and compared with HIJACK_HANDLE_DEBOUNCE_MS so a burst of errors
     * causes one domain switch.
     */
    @Volatile
    private var lastHijackHandleTime = 0L
    /**
     * Counted down once, by the first initializeWebView, whether it succeeds or fails. A latch
     * cannot be reset, so every later awaitInitialization on this instance returns at once.
     */
    private val initializationLock = CountDownLatch(1)
    /**
     * Main dispatcher so launched blocks may touch the WebView and views directly; only cleanup
     * cancels this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    internal val errorHandler = WebViewErrorHandler(this)
    /**
     * An SSL error on a business domain within 3000 ms of the last handled one is still cancelled,
     * but it triggers no second domain switch.
     */
    private val HIJACK_HANDLE_DEBOUNCE_MS = 3000L

    /**
     * Returns true when a view already exists or was just built, false when another call is in
     * progress or construction threw. isInitialized is cleared up front, so a failure leaves it
     * false.
     */
    fun initializeWebView(context: Context): Boolean {
        if (isInitialized && webView?.get() != null) {
            Logger.log("WebView 已經初始化")
            return true
        }

        if (isInitializing) {
            Logger.log("WebView 正在初始化中")
            return false
        }

        isInitializing = true
        isInitialized = false

        try {
            Logger.log("開始初始化 WebView")

            // Failures here are only logged; construction continues without the directories.
            createWebViewCacheDirs(context)

            // Built on the application context so the view does not hold on to an activity when it
            // moves between containers.
            val newWebView = WebView(context.applicationContext)

            // Settings, clients and appearance are applied before the references are published, so
            // no caller sees a half-configured view.
            setupWebViewSettings(newWebView, context.applicationContext)
            setupWebViewClient(newWebView)
            setupWebChromeClient(newWebView)
            setupWebViewAppearance(newWebView)

            this.webView = WeakReference(newWebView)
            createdWebView = newWebView

            Logger.log("WebView 初始化成功")
            isInitialized = true
            // Released here and in the catch, so awaitInitialization callers are not left blocked
            // when construction fails.
            initializationLock.countDown()

            return true
        } catch (e: Exception) {
            Logger.log("WebView初始化失敗: ${e.message}")
            initializationLock.countDown()
            return false
        } finally {
            isInitializing = false
        }
    }

    /**
     * Chooses a starting domain in order. First it tries the health checker's best valid domain,
     * if DomainManager is ready. Next comes the default domain, if checkDomainAvailability accepts
     * it. Then it asks the health checker again after initializing DomainManager. Last, it takes
     * the first configured domain that passes a live check. If none works, the error page is
     * shown. Every path except the early cached-domain return then watches progress for up to 10
     * s.
     */
    private fun loadInitialUrl(context: Context) {
        if (webView?.get() == null) {
            Logger.log("WebView 實例不存在，無法加載 URL")
            return
        }
        scope.launch {
            try {
                if (DomainManager.isInitialized()) {
                    val bestDomain = DomainManager.getInstance().healthChecker.getBestValidDomain()
                    if (bestDomain != null) {
                        Logger.log("✅ WebView使用最佳可用域名: $bestDomain")
                        loadUrl(bestDomain)
                        return@launch
                    } else {
                        Logger.log("⚠️ 無可用緩存域名，跳過 stale currentDomain，改走預設域名驗證流程")
                    }
                }

                val defaultDomain = AppConfig.Domain.getDefaultDomain(context)
                Logger.log("⚠️ 無當前域名，嘗試預設域名: $defaultDomain")

                if (checkDomainAvailability(defaultDomain)) {
                    Logger.log("載入預設域名: $defaultDomain")
                    loadUrl(defaultDomain)
                } else {
                    Logger.log("預設域名不可用，嘗試切換到其他域名")

                    // This path may run before DomainManager exists, so it is created before its
                    // checker or domain list is read.
                    if (!DomainManager.isInitialized()) {
                        DomainManager.initialize(context)
                    }

                    val availableDomain = DomainManager.getInstance().healthChecker.getBestValidDomain()
                        ?: run {
                            Logger.log("緩存中無可用域名，進行快速檢查")
                            // firstOrNull stops at the first domain whose check passes, so domains
                            // are probed one by one in list order. For [a, b, c] where a fails and
                            // b passes, b is made current through switchToDomain and c is never
                            // checked.
                            DomainManager.getInstance().getDomains().firstOrNull { domain ->
                                checkDomainAvailability(domain).also { available ->
                                    if (available) {
                                        Logger.log("快速檢查找到可用域名: $domain")
                                        DomainManager.getInstance().switchToDomain(domain)
                                    }
                                }
                            }
                        }

                    if (availableDomain != null) {
                        Logger.log("載入可用域名: $availableDomain")
                        loadUrl(availableDomain)
                    } else {
                        Logger.log("無法找到可用域名")
                        errorHandler.showErrorPage(
                            isInitialLoad = true,
                            errorMessage = "無法連接到服務器，請稍後重試"
                        )
                    }
                }

                // Polls every 1000 ms while fewer than 10000 ms have passed, so about ten checks
                // at most; progress 100 ends the wait early.
                val startTime = System.currentTimeMillis()
                val timeout = 10000L
                var loaded = false

                while (System.currentTimeMillis() - startTime < timeout && !loaded) {
                    delay(1000)
                    webView?.get()?.let { wv ->
                        if (wv.progress == 100) {
                            loaded = true
                            Logger.log("域名加載完成")
                        }
                    }
                }

                if (!loaded) {
                    Logger.log("域名加載超時")
                    errorHandler.handleDomainError(
                        isInitialLoad = true,
                        errorMessage = "加載超時，請重試"
                    )
                }

            } catch (e: Exception) {
                Logger.log("加載初始URL失敗: ${e.message}")
                errorHandler.handleDomainError(
                    isInitialLoad = true,
                    errorMessage = "載入失敗：${e.message}"
                )
            }
        }
    }

    /**
     * Creates cacheDir/WebView with the Cache, Code Cache, GPUCache and Service Worker subfolders
     * when they are absent. mkdirs results are not checked, and any exception is only logged.
     */
    private fun createWebViewCacheDirs(context: Context) {
        try {
            val cacheDir = context.cacheDir
            val webViewCacheDir = File(cacheDir, "WebView")
            arrayOf("Cache", "Code Cache", "GPUCache", "Service Worker").forEach { subDir ->
                File(webViewCacheDir, subDir).apply {
                    if (!exists()) mkdirs()
                }
            }
        } catch (e: Exception) {
            Logger.log("創建WebView緩存目錄失敗: ${e.message}")
        }
    }

    private fun setupWebViewSettings(webView: WebView, context: Context) {
        webView.settings.apply {
            // JavaScript, DOM storage and database are on; the file and content access flags below
            // are off.
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT

            // A wide viewport with overview mode lays the page out at its declared width and fits
            // it to the screen.
            loadWithOverviewMode = true
            useWideViewPort = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            // Pins text zoom at 100% and, together with the disabled zoom below, keeps the page
            // scale fixed.
            textZoom = 100
            defaultTextEncodingName = "UTF-8"
            defaultFontSize = 16
            minimumFontSize = 8
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            allowFileAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            saveFormData = true
            savePassword = true

            // Replaces every "Chrome/" token in the stock agent with "AndroidAppChrome/" and
            // appends the app's suffix. For example, "... Chrome/X Mobile Safari/Y" becomes "...
            // AndroidAppChrome/X Mobile Safari/Y" followed by the suffix.
            val defaultUserAgent = webView.settings.userAgentString
            userAgentString = defaultUserAgent
                .replace("Chrome/", "AndroidAppChrome/") +
                AppConfig.WebView.getCustomUserAgentSuffix(context)

            allowContentAccess = false
            blockNetworkImage = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // The safeBrowsingEnabled setter exists only from API 26, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
    }

    private fun setupWebViewAppearance(webView: WebView) {
        webView.apply {
            // A transparent background lets the container show through while nothing is drawn.
            setBackgroundColor(Color.TRANSPARENT)
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            isLongClickable = true

            isFocusable = true
            isFocusableInTouchMode = true

            // Only link hits (anchor, image anchor, source anchor) with a non-empty target are
            // copied to the clipboard and consume the press. Any other hit, or an exception,
            // returns false so default long-press handling such as text selection still runs.
            setOnLongClickListener { view ->
                Logger.log("WebView 長按事件")
                try {
                    val webView = view as? WebView
                    val hitTestResult = webView?.hitTestResult

                    if (hitTestResult != null) {
                        val type = hitTestResult.type
                        val extra = hitTestResult.extra

                        Logger.log("長按類型: $type, 內容: $extra")

                        if (type == WebView.HitTestResult.ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                            if (!extra.isNullOrEmpty()) {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("連結", extra)
                                clipboard.setPrimaryClip(clip)
                                Toast.makeText(context, "連結已複製", Toast.LENGTH_SHORT).show()
                                Logger.log("已複製連結: $extra")
                                return@setOnLongClickListener true
                            }
                        }
                    }
                    return@setOnLongClickListener false
                } catch (e: Exception) {
                    Logger.log("長按事件處理失敗: ${e.message}")
                    return@setOnLongClickListener false
                }
            }
        }
    }

    private fun setupWebViewClient(webView: WebView) {
        webView.webViewClient = object : WebViewClient() {

            // Returning false lets the WebView load the URL itself; returning true means this code
            // handled or blocked it.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url?.toString() ?: return false

                // Only cross-host http(s) navigations are inspected. A same-host link, or a page
                // with no current URL yet, loads normally. If the target cannot be parsed, the raw
                // URL is compared in place of a host.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    val currentPageUrl = view?.url
                    val newHost = try {
                        URL(url).host.lowercase()
                    } catch (_: Exception) {
                        url
                    }
                    val currentHost = if (currentPageUrl != null) {
                        try { URL(currentPageUrl).host.lowercase() } catch (_: Exception) { null }
                    } else null

                    if (currentHost != null && newHost != currentHost) {

                        // If the list cannot be read it is empty, so every cross-host navigation
                        // is then blocked.
                        val domainList = try {
                            DomainManager.getInstance().getDomains()
                        } catch (_: Exception) {
                            emptyList()
                        }

                        val isFromDomainList = isListedHost(newHost, domainList)

                        if (isFromDomainList) {
                            Logger.log("✅ WebView 允許跳轉到域名列表內的網站: $currentHost -> $newHost")
                            return false
                        }

                        Logger.log("🚨 WebView 阻止跳轉到域名列表外的網站: $currentHost -> $newHost")
                        Logger.log("🔒 疑似劫持重定向，已阻止，觸發域名切換")

                        view?.context?.let { context ->
                            Handler(context.mainLooper).post {
                                val attackedUrl = "https://$currentHost"
                                Logger.log("🚫 標記被劫持域名為不可用: $attackedUrl")
                                DomainManager.getInstance().healthChecker.updateAvailability(
                                    attackedUrl, false, "WebView 阻止劫持重定向到: $newHost"
                                )
                                errorHandler.handleDomainError(
                                    isInitialLoad = false,
                                    errorMessage = "域名被劫持重定向到: $newHost"
                                )
                            }
                        }

                        return true
                    }
                }

                // handleExternalApp always returns true, so these app schemes never load inside
                // the WebView, even when the app is missing.
                if (url.startsWith("weixin:") || url.startsWith("wechat:")) {
                    return handleExternalApp(url, "微信", "請安裝微信應用以完成支付")
                }

                if (url.startsWith("alipay:") || url.startsWith("alipays:")) {
                    return handleExternalApp(url, "支付寶", "請安裝支付寶應用以完成支付")
                }

                if (url.startsWith("mqq:") || url.startsWith("mqqapi:")) {
                    return handleExternalApp(url, "QQ", "請安裝QQ應用以繼續")
                }

                if (url.startsWith("openapp.jdmobile:") || url.startsWith("jdmobile:")) {
                    return handleExternalApp(url, "京東", "請安裝京東應用以繼續")
                }

                return handleUrl(url, view)
            }

            // Every page start shows the loading indicator and launches its own 10 s watcher.
            override fun onPageStarted(
                view: WebView?,
                url: String?,
                favicon: Bitmap?
            ) {
                super.onPageStarted(view, url, favicon)
                Logger.log("開始加載頁面: $url")

                activity?.get()?.showLoading()

                startLoadingTimeout(url)

                // about: pages such as about:blank leave the initialization flag untouched.
                if (url != null && !url.startsWith("about:")) {
                    isInitialized = false
                }
            }

            // Whatever route led to the landed URL, its host is checked against the domain list
            // with the same rule as navigations. A URL without a parsable host counts as
            // authorized.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Logger.log("頁面加載完成: $url")

                activity?.get()?.hideLoading()

                if (url != null && !url.startsWith("about:")) {
                    isInitialized = true
                    Logger.log("實際URL加載完成，標記為已初始化：$url")

                    val host = try {
                        URL(url).host.lowercase()
                    } catch (_: Exception) {
                        null
                    }

                    val isAuthorized = if (host == null) {
                        true
                    } else {
                        val domains = try {
                            DomainManager.getInstance().getDomains()
                        } catch (_: Exception) {
                            emptyList()
                        }

                        isListedHost(host, domains)
                    }

                    if (!isAuthorized) {
                        Logger.log("🚨 WebView URL 劫持檢測：域名不在白名單中: $host")
                        Logger.log("🚫 觸發域名切換: $url")
                        view?.context?.let { context ->
                            Handler(context.mainLooper).post {
                                // Marks DomainManager's current domain, not the host of the page
                                // that just finished.
                                val currentDomain = DomainManager.getInstance().getCurrentDomain()
                                if (currentDomain != null) {
                                    DomainManager.getInstance().healthChecker.updateAvailability(
                                        currentDomain, false, "頁面被劫持到未授權域名: $host"
                                    )
                                }
                                errorHandler.handleDomainError(
                                    isInitialLoad = false,
                                    errorMessage = "頁面被劫持到未授權域名: $host"
                                )
                            }
                        }
                    } else {
                        Logger.log("✅ WebView URL 驗證通過：域名在白名單中")
                    }
                }

                // Progress is only logged here; the timeout watcher reacts to it.
                view?.let {
                    if (it.progress == 100) {
                        Logger.log("頁面完全載入")
                    } else {
                        Logger.log("頁面載入進度: ${it.progress}%")
                    }
                }
            }

            // Forwards the request, error and description to handleError. The isInitialLoad value
            // is computed from isInitialized and only logged here.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                val errorMessage = error?.description?.toString()
                val isInitialLoad = !isInitialized

                Logger.log("收到錯誤，isInitialLoad: $isInitialLoad")
                errorHandler.handleError(request, error, errorMessage)

                super.onReceivedError(view, request, error)
            }
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                handleHttpError(request, errorResponse)
            }
            // Every SSL error is cancelled, so no page with a bad certificate loads. Hosts outside
            // the business list stop there. For business hosts, a domain switch follows unless
            // another was handled less than 3000 ms earlier. Example: errors at t=0 and t=1200 ms
            // switch only once; since 1200 did not update the timestamp, a third at t=3500 ms is
            // handled again.
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                val sslUrl = error?.url
                val sslHost = try {
                    // A null or unparseable URL gives no host and falls into the third-party
                    // branch.
                    Uri.parse(sslUrl).host
                } catch (_: Exception) {
                    null
                }

                if (!isBusinessDomain(sslHost)) {
                    Logger.log("⚠️ 第三方 SSL 錯誤，cancel: $sslUrl")
                    handler?.cancel()
                    return
                }

                val now = System.currentTimeMillis()
                val debounced = (now - lastHijackHandleTime) < HIJACK_HANDLE_DEBOUNCE_MS
                Logger.log(
                    "🚨 業務域 SSL 錯誤（疑似劫持）cancel: host=$sslHost, " +
                    "primaryError=${error?.primaryError}, debounced=$debounced"
                )
                handler?.cancel()
                if (debounced) return
                lastHijackHandleTime = now
                // Business domain with an SSL error: treat it as hijacked and switch domains
                scope.launch {
                    try {
                        // webView here is setupWebViewClient's parameter, the view this client
                        // belongs to, not the weak field.
                        webView.stopLoading()
                        val hijackedDomain = "https://$sslHost"
                        DomainManager.getInstance().healthChecker.updateAvailability(
                            hijackedDomain, false, "SSL 錯誤疑似劫持: $sslHost"
                        )
                        errorHandler.handleDomainError(
                            isInitialLoad = false,
                            errorMessage = "SSL 錯誤疑似劫持: $sslHost"
                        )
                    } catch (e: Exception) {
                        Logger.log("處理 SSL 劫持失敗: ${e.message}")
                    }
                }
            }
        }
    }

    private fun isListedHost(host: String, domains: List<String>): Boolean {
        return domains.any { raw ->
            val pattern = raw.trim().replace("https://", "").replace("http://", "")
                .substringBefore("/").substringBefore("?").substringBefore(":")
                .removePrefix("*.").trim()
            pattern.isNotEmpty() &&
                (host.equals(pattern, ignoreCase = true) || host.endsWith(".$pattern", ignoreCase = true))
        }
    }

    private fun isBusinessDomain(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        return try {
            val domains = DomainManager.getInstance().getDomains()
            domains.any { raw ->
                val pattern = raw.replace("https://", "").replace("http://", "")
                    .substringBefore("?").substringBefore("/").trim()
                when {
                    pattern.isBlank() -> false
                    pattern.startsWith("*.") -> {
                        val bare = pattern.removePrefix("*.")
                        host.equals(bare, ignoreCase = true) || host.endsWith(".$bare", ignoreCase = true)
                    }
                    else -> host.equals(pattern, ignoreCase = true)
                }
            }
        } catch (e: Exception) {
            Logger.log("⚠️ 無法取得業務域清單（DomainManager 未就緒）: ${e.message}")
            false
        }
    }

    fun reloadIfDifferentDomain(targetUrl: String) {
        val wv = webView?.get() ?: run {
            Logger.log("🌐 WebView 尚未持有實例，跳過主動切換: target=$targetUrl")
            return
        }
        // The scheme test ignores case, but the original string is kept as it was.
        val fullUrl = targetUrl.trim().let { raw ->
            if (raw.lowercase().startsWith("http://") || raw.lowercase().startsWith("https://")) raw
            else "https://$raw"
        }
        // Only reload when the current page is on a different host than the target
        scope.launch {
            val currentHost = try {
                wv.url?.let { URL(it).host.lowercase() }
            } catch (_: Exception) {
                null
            }
            val targetHost = try {
                URL(fullUrl).host.lowercase()
            } catch (_: Exception) {
                null
            }
            if (currentHost != null && currentHost == targetHost) {
                Logger.log("🌐 WebView 已在目標域名，無需切換: target=$targetUrl")
            } else {
                Logger.log("🌐 WebView 主動切換域名: $currentHost -> $fullUrl")
                loadUrl(fullUrl)
            }
        }
    }

    /**
     * Returns true on both paths, so the WebView never tries the scheme itself. With no activity
     * held, nothing starts and true is still returned. If no app handles the intent, startActivity
     * throws and the fallback toast appears.
     */
    private fun handleExternalApp(url: String, appName: String, fallbackMessage: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity?.get()?.startActivity(intent)
            true
        } catch (e: Exception) {
            Logger.log("無法打開${appName}: ${e.message}")
            activity?.get()?.let { act ->
                Toast.makeText(act, fallbackMessage, Toast.LENGTH_LONG).show()
            }
            true
        }
    }

    /**
     * Only main-frame responses with a status of 500 or higher reach the error handler; for
     * example, a 502 arrives there as "HTTP Error: 502". 4xx statuses and subresource failures are
     * ignored.
     */
    fun handleHttpError(request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == true) {
            val statusCode = errorResponse?.statusCode ?: return

            if (statusCode >= 500) {
                Logger.log("服務器錯誤: $statusCode")
                errorHandler.handleError(
                    request = request,
                    error = null,
                    errorDescription = "HTTP Error: $statusCode"
                )
            }
        }
    }

    /**
     * Checks progress every second for 10 s and stops early at 100. After the window it acts only
     * if the view still shows the same URL below 100, so a watcher from an earlier page does not
     * fail a later one. Watchers are never cancelled individually, only through cleanup.
     */
    private fun startLoadingTimeout(url: String?) {
        val timeoutMs = 10000L

        scope.launch {
            try {
                val startTime = System.currentTimeMillis()

                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    delay(1000)

                    val isLoadComplete = webView?.get()?.progress == 100
                    if (isLoadComplete) {
                        Logger.log("頁面載入完成，取消超時檢測")
                        return@launch
                    }
                }

                webView?.get()?.let { wv ->
                    if (wv.url == url && wv.progress < 100) {
                        Logger.log("頁面載入超時，觸發錯誤處理")
                        handleLoadError()
                    }
                }
            } catch (e: Exception) {
                Logger.log("超時檢測異常: ${e.message}")
            }
        }
    }

    private fun isApiRequest(url: String?): Boolean {
        return url?.contains("/api/") == true ||
                url?.contains("/v1/") == true
    }

    private fun setupWebChromeClient(webView: WebView) {
        webView.webChromeClient = object : WebChromeClient() {
            // At 100 it injects a style that makes all text selectable; each page reaching 100
            // adds another such style element.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                activity?.get()?.updateLoadingProgress(newProgress)

                if (newProgress == 100) {
                    Logger.log("頁面載入完成 - 啟用文字選擇")

                    view?.evaluateJavascript("""
                    javascript:(function() {
                        // 啟用基本文字選擇
                        var style = document.createElement('style');
                        style.innerHTML = '* { -webkit-user-select: text !important; user-select: text !important; }';
                        document.head.appendChild(style);
                        
                        console.log('頁面載入完成 - 已啟用文字選擇');
                    })();
                """.trimIndent()) { result ->
                        Logger.log("文字選擇腳本執行完成")
                    }
                }
            }

            // Returns true only when an activity is held and a callback was given, in which case
            // the activity takes over the callback; otherwise it returns false.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                return activity?.get()?.let { mainActivity ->
                    if (filePathCallback != null) {
                        mainActivity.handleFileChooser(filePathCallback)
                        true
                    } else {
                        null
                    }
                } ?: false
            }
            // A message counts as a redirect attack only if it contains one of three cross-origin
            // block phrases and names a configured entry. Such messages are consumed even when no
            // domain can be extracted; in that case nothing is marked or switched.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let { message ->
                    val text = message.message()
                    val level = message.messageLevel()

                    if (isRedirectAttack(text)) {
                        Logger.log("🚨 檢測到重定向攻擊！控制台錯誤: $text")

                        val attackedDomain = extractAttackedDomain(text)
                        if (attackedDomain != null) {
                            Logger.log("🚨 受攻擊域名: $attackedDomain，立即切換域名")

                            DomainManager.getInstance().healthChecker.updateAvailability(
                                attackedDomain, false, "WebViewManager.攻擊檢測"
                            )

                            errorHandler.handleDomainError(
                                isInitialLoad = false,
                                errorMessage = "Redirect Attack Detected"
                            )
                        }
                        return true
                    }

                    if (level == ConsoleMessage.MessageLevel.ERROR) {
                        Logger.log("🔴 控制台錯誤: $text")
                    }
                }

                return super.onConsoleMessage(consoleMessage)
            }

            private fun isRedirectAttack(message: String): Boolean {
                val domains = DomainManager.getInstance().getDomains()

                val isORBBlockError = message.contains("has been blocked by CORS policy", ignoreCase = true) ||
                        message.contains("net::ERR_BLOCKED_BY_ORB", ignoreCase = true) ||
                        message.contains("redirected to a different origin", ignoreCase = true)

                if (!isORBBlockError) return false

                // A plain substring test on the whole entry, so an entry stored with a scheme must
                // appear with that scheme in the message text.
                return domains.any { domain ->
                    message.contains(domain, ignoreCase = true)
                }
            }

            private fun extractAttackedDomain(message: String): String? {
                try {
                    val pattern = "from origin '(https?://[^']+)'".toRegex()
                    val matchResult = pattern.find(message)

                    if (matchResult != null) {
                        val detectedOrigin = matchResult.groupValues[1]

                        val url = URL(detectedOrigin)
                        val extractedDomain = url.host

                        val matchedDomain = findMatchingDomain(extractedDomain)
                        if (matchedDomain != null) {
                            Logger.log("✅ 成功匹配域名: $extractedDomain -> $matchedDomain")
                            return matchedDomain
                        }
                    }

                    val redirectPattern = "redirected from '(https?://[^/]+)".toRegex()
                    val redirectMatch = redirectPattern.find(message)

                    if (redirectMatch != null) {
                        val detectedOrigin = redirectMatch.groupValues[1]
                        val url = URL(detectedOrigin)
                        val extractedDomain = url.host

                        val matchedDomain = findMatchingDomain(extractedDomain)
                        if (matchedDomain != null) {
                            Logger.log("✅ 成功匹配域名: $extractedDomain -> $matchedDomain")
                            return matchedDomain
                        }
                    }
                    Logger.log("❌ 未找到匹配的域名")
                    return null

                } catch (e: Exception) {
                    Logger.log("❌ 提取被攻擊域名失敗: ${e.message}")
                    return null
                }
            }

            // Searches the health checker's valid domains first, then every configured domain, so
            // a matching entry is found even if it is already marked unavailable.
            private fun findMatchingDomain(extractedDomain: String): String? {
                val configuredDomains = DomainManager.getInstance().getDomains()
                val allValidDomains = DomainManager.getInstance().healthChecker.getAllValidDomains()

                Logger.log("🔍 查找域名匹配: $extractedDomain")
                Logger.log("🔍 配置域名列表(${configuredDomains.size}個): $configuredDomains")
                Logger.log("🔍 實際可用域名列表(${allValidDomains.size}個): $allValidDomains")

                val match = findDomainInList(extractedDomain, allValidDomains)
                if (match != null) {
                    Logger.log("✅ 在可用域名中找到匹配: $match")
                    return match
                }

                Logger.log("⚠️ 可用域名中未找到，嘗試所有配置域名")
                val configMatch = findDomainInList(extractedDomain, configuredDomains)
                if (configMatch != null) {
                    Logger.log("⚠️ 在配置域名中找到匹配，但該域名可能不可用: $configMatch")
                    return configMatch
                }

                return null
            }

            private fun findDomainInList(extractedDomain: String, domainList: List<String>): String? {
                if (domainList.contains(extractedDomain)) {
                    return extractedDomain
                }

                val withHttps = "https://$extractedDomain"
                val withHttp = "http://$extractedDomain"

                domainList.forEach { configuredDomain ->
                    if (configuredDomain == withHttps) {
                        return configuredDomain
                    }

                    if (configuredDomain == withHttp) {
                        return configuredDomain
                    }

                    if (configuredDomain.endsWith("://$extractedDomain")) {
                        return configuredDomain
                    }
                }
                return null
            }
        }
    }

    /**
     * http(s) returns false so the WebView loads it, and every other scheme goes to the activity's
     * startExternalAction. With no activity held, nothing runs and true is still returned. If a
     * non-intent scheme throws, the current domain is reloaded. If an intent: URL throws, false is
     * returned and the WebView attempts the URL itself.
     */
    private fun handleUrl(url: String, view: WebView?): Boolean {
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> false

            url.startsWith("intent:") -> {
                try {
                    activity?.get()?.startExternalAction(url)
                    true
                } catch (e: Exception) {
                    Logger.log("Intent URL 處理失敗: ${e.message}")
                    false
                }
            }

            else -> {
                try {
                    activity?.get()?.startExternalAction(url)
                    true
                } catch (e: Exception) {
                    Logger.log("處理URL失敗: ${e.message}")
                    DomainManager.getInstance().getCurrentDomain()?.let { mainDomain ->
                        view?.loadUrl(mainDomain)
                    }
                    true
                }
            }
        }
    }

    /**
     * Prefers the health checker's cached best domain and falls back to switchToNextDomain; when
     * both give null, only a log line is written.
     */
    private fun handleLoadError() {
        scope.launch {
            try {
                val domainManager = DomainManager.getInstance()
                val cachedBestDomain = domainManager.healthChecker.getBestValidDomain()

                if (cachedBestDomain != null) {
                    Logger.log("WebViewManager 使用緩存最佳有效域名: $cachedBestDomain")
                    loadUrl(cachedBestDomain)
                } else {
                    val nextDomain = domainManager.switchToNextDomain()
                    if (nextDomain != null) {
                        Logger.log("切換到下一個域名: $nextDomain")
                        loadUrl(nextDomain)
                    } else {
                        Logger.log("無法找到可用的域名")
                    }
                }
            } catch (e: Exception) {
                Logger.log("切換域名失敗: ${e.message}")
            }
        }
    }

    /**
     * Stores the activity weakly and creates the view if it is missing or was collected. The view
     * is removed from any previous parent first, because a View may have only one parent and
     * addView throws otherwise. The initial URL is loaded only when the view has none, so
     * re-attaching keeps the page already shown.
     */
    fun attachToActivity(activity: MainActivity, container: ViewGroup) {
        Logger.log("準備附加 WebView 到 Activity")

        this.activity = WeakReference(activity)

        if (webView?.get() == null) {
            Logger.log("WebView 未初始化，嘗試重新初始化")
            if (!initializeWebView(activity.applicationContext)) {
                Logger.log("WebView 初始化失敗，無法附加")
                return
            }
        }

        webView?.get()?.let { wv ->
            try {
                Logger.log("開始附加 WebView")

                (wv.parent as? ViewGroup)?.removeView(wv)

                container.addView(wv, createLayoutParams())

                Logger.log("WebView 附加成功")

                if (wv.url.isNullOrEmpty()) {
                    Logger.log("WebView URL為空，重新加載")
                    loadInitialUrl(activity.applicationContext)
                }
            } catch (e: Exception) {
                Logger.log("附加 WebView 失敗: ${e.message}")
            }
        }
    }

    private fun createLayoutParams() = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )

    /**
     * Delegates so callers need not hold the error handler directly.
     */
    suspend fun checkDomainAvailability(domain: String): Boolean {
        return errorHandler.checkDomainAvailability(domain)
    }

    fun showErrorPage(isInitialLoad: Boolean = false, errorMessage: String? = null) {
        errorHandler.showErrorPage(isInitialLoad, errorMessage)
    }

    /**
     * True after initializeWebView or after a real page finishes; false from the start of the next
     * non-about: page until it finishes, or once the view is gone.
     */
    fun checkIsInitialized(): Boolean {
        return isInitialized && webView?.get() != null
    }

    /**
     * Every navigation the class starts comes through here. The current load is stopped, the whole
     * cache including disk files is dropped, and back history is cleared before loading. The
     * initial path is applied only when AppConfig defines one, and the error-page flag is reset
     * once the request is issued.
     */
    fun loadUrl(url: String) {
        var finalUrl = url
        
        AppConfig.Domain.initialPath?.let {
            finalUrl = appendInitialPathIfNeeded(url)
        }
        
        Logger.log("準備加載URL: $finalUrl")
        webView?.get()?.let { wv ->
            try {
                wv.stopLoading()
                wv.clearCache(true)
                wv.clearHistory()
                wv.loadUrl(finalUrl)
                Logger.log("URL加載請求已發送: $finalUrl")

                errorHandler.isShowingErrorPage = false
            } catch (e: Exception) {
                Logger.log("載入URL失敗: $finalUrl, 錯誤: ${e.message}")
            }
        } ?: Logger.log("WebView實例為空，無法加載URL: $finalUrl")
    }

    fun isShowingErrorPage(): Boolean = errorHandler.isShowingErrorPage

    fun showAllDomainsUnavailableError() {
        errorHandler.showAllDomainsUnavailableError()
    }

    fun refreshErrorPageIpInfo() {
        errorHandler.refreshErrorPageIpInfo()
    }

    private fun appendInitialPathIfNeeded(url: String): String {
        return try {
            val normalizedUrl = if (url.startsWith("http://") || url.startsWith("https://")) {
                url
            } else {
                "https://$url"
            }
            
            val urlObj = URL(normalizedUrl)
            val currentPath = urlObj.path
            val currentQuery = urlObj.query

            if ((currentPath.isNullOrEmpty() || urlObj.path == "/") && currentQuery == null) {
                AppConfig.Domain.buildFullUrl(normalizedUrl)
            } else {
                url
            }
        } catch (e: Exception) {
            url
        }
    }


    fun getContext(): Context? = activity?.get()?.applicationContext

    fun getActivity(): MainActivity? = activity?.get()

    fun getCurrentUrl(): String? = webView?.get()?.url

    fun getCurrentDomainFromUrl(): String? {
        val url = getCurrentUrl() ?: return null
        return try {
            val urlObj = java.net.URL(url)
            "${urlObj.protocol}://${urlObj.host}"
        } catch (e: Exception) {
            null
        }
    }

    fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String,
        encoding: String,
        historyUrl: String?
    ) {
        webView?.get()?.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    /**
     * Interfaces added after a page has loaded become visible to JavaScript only on the next load.
     */
    fun addJsInterface(jsInterface: Any, name: String) {
        webView?.get()?.addJavascriptInterface(jsInterface, name)
    }

    /**
     * Needs an attached activity for its context and is a no-op otherwise; it goes through
     * loadUrl, so the initial path applies.
     */
    fun loadDefaultDomain() {
        getContext()?.let { context ->
            loadUrl(AppConfig.Domain.getDefaultDomain(context))
        }
    }

    /**
     * Blocks the calling thread up to the timeout and returns false on timeout or interruption.
     * Since the latch also opens after a failed attempt, true means an attempt finished, not that
     * it succeeded; checkIsInitialized tells the two apart.
     */
    fun awaitInitialization(timeout: Long, unit: TimeUnit): Boolean {
        return try {
            initializationLock.await(timeout, unit)
        } catch (e: Exception) {
            Logger.log("等待WebView初始化超時: ${e.message}")
            false
        }
    }

    fun canGoBack(): Boolean = webView?.get()?.canGoBack() ?: false

    fun goBack() {
        webView?.get()?.goBack()
    }

    /**
     * pauseTimers and resumeTimers act on all WebViews in the process, not only this one, so the
     * two calls must stay paired.
     */
    fun onResume() {
        webView?.get()?.onResume()
        webView?.get()?.resumeTimers()
    }

    fun onPause() {
        webView?.get()?.onPause()
        webView?.get()?.pauseTimers()
    }
    /**
     * Same handling as the plain onResume, reached through the lifecycle observer.
     */
    override fun onResume(owner: LifecycleOwner) {
        webView?.get()?.onResume()
        webView?.get()?.resumeTimers()
    }

    override fun onPause(owner: LifecycleOwner) {
        webView?.get()?.onPause()
        webView?.get()?.pauseTimers()
    }

    /**
     * Blanks, clears and destroys the view, then drops every reference and cancels the scope
     * before clearing the singleton, so getInstance builds a new manager. Coroutines launched
     * afterwards on this instance never run.
     */
    fun cleanup() {
        webView?.get()?.apply {
            loadUrl("about:blank")
            clearHistory()
            clearCache(true)
            destroy()
        }
        webView = null
        createdWebView = null
        activity = null
        isInitialized = false
        // Stops the loading timeout and load coroutines of this discarded instance.
        scope.cancel()
        instance = null
    }

    fun evaluateJavascript(script: String) {
        webView?.get()?.evaluateJavascript(script, null)
    }

    /**
     * Loading is stopped first so no further resources arrive; KILL_SCRIPT then halts timers and
     * navigation on the page that stays visible. Without a view, nothing happens.
     */
    fun stopAndKillJs() {
        webView?.get()?.let { wv ->
            try {
                wv.stopLoading()
                wv.evaluateJavascript(KILL_SCRIPT, null)
                Logger.log("🛑 已中止當前頁 JS 執行（準備顯示錯誤頁）")
            } catch (e: Exception) {
                Logger.log("stopAndKillJs 失敗: ${e.message}")
            }
        }
    }
}
