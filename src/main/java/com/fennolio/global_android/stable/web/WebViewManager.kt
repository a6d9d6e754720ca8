/*
 * Keeps one process-wide WebView, builds and configures it, picks a reachable domain to load, and
 * moves the view between activity containers. initializeWebView creates the view on the
 * application context and applies settings, clients and appearance in that order. It then stores
 * the view behind a weak and a strong reference, releases the latch that awaitInitialization waits
 * on and starts loadInitialUrl. Navigation, load errors and timeouts go to WebViewErrorHandler,
 * DomainManager and the MainActivity that attachToActivity records. The WebViewClient clears
 * isInitialized when a non-about: page starts and sets it when one finishes, and cleanup destroys
 * the view, cancels the scope and drops the singleton.
 */
package com.fennolio.global_android.stable.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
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

import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.stable.MainActivity
import com.fennolio.global_android.stable.domain.DomainManager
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
 * The constructor is private, so instances come only from getInstance; as a
 * DefaultLifecycleObserver its onResume and onPause overrides forward to the view.
 */
class WebViewManager private constructor() : DefaultLifecycleObserver {
    /**
     * Weak, so every accessor goes through get() and quietly does nothing once the view is gone or
     * after cleanup sets this to null.
     */
    internal var webView: WeakReference<WebView>? = null
    // Until attachToActivity puts the view in a container, only this keeps it from being collected.
    private var createdWebView: WebView? = null
    /**
     * Weak so the singleton does not keep an activity alive; it stays null until attachToActivity,
     * and until then callbacks that need the activity do nothing.
     */
    private var activity: WeakReference<MainActivity>? = null
    /**
     * Besides initializeWebView, onPageStarted clears this and onPageFinished sets it, so it also
     * reflects whether the last real page finished loading.
     */
    private var isInitialized = false
    /**
     * Makes a second call arriving while one is running return false instead of building another
     * view.
     */
    private var isInitializing = false
    /**
     * Count of one: released on the first success or failure, and a latch cannot be re-armed, so
     * later calls on this instance never block waiters again.
     */
    private val initializationLock = CountDownLatch(1)
    /**
     * The Main dispatcher lets the launched coroutines touch the WebView directly; the Job lets
     * cleanup cancel all of them at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Receives this manager so the handler can reach the view and its state.
     */
    internal val errorHandler = WebViewErrorHandler(this)

    companion object {
        @Volatile
        private var instance: WebViewManager? = null

        // Double-checked locking: the unlocked read is the fast path, and the @Volatile field
        // makes a new instance visible to other threads before they re-check inside the lock.
        fun getInstance(): WebViewManager {
            return instance ?: synchronized(this) {
                instance ?: WebViewManager().also { instance = it }
            }
        }
    }

    /**
     * Returns true when a usable view already exists or a new one was built; false when another
     * call is in progress or construction threw. A true result says nothing about whether the
     * first page will load.
     */
    fun initializeWebView(context: Context): Boolean {
        // 檢查是否已經在初始化中或已完成初始化
        if (isInitialized && webView?.get() != null) {
            // Both conditions are needed because isInitialized can still be true after the weakly
            // held view has been collected.
            Logger.log("WebView 已經初始化")
            return true
        }

        if (isInitializing) {
            Logger.log("WebView 正在初始化中")
            // The caller gets false, not a wait; use awaitInitialization to block until the
            // running attempt ends.
            return false
        }

        isInitializing = true
        // Cleared first so a failed attempt never leaves an earlier true value behind.
        isInitialized = false

        try {
            Logger.log("開始初始化 WebView")
            // 先創建緩存目錄
            createWebViewCacheDirs(context)

            // 檢查並創建 WebView
            val webViewInstance = WebView(context.applicationContext).apply {
                // The application context is used so the view outlives any one activity and can be
                // moved between containers by attachToActivity.
                val appContext = context.applicationContext

                // 基本設置
                setupWebViewSettings(this, appContext)
                // 設置 Client
                setupWebViewClient(this)
                // Appearance runs last on purpose: its layer type and long-click listener replace
                // the ones set in setupWebViewSettings.
                setupWebChromeClient(this)
                // 最後設置外觀
                setupWebViewAppearance(this)
            }

            // 確保設置完成後再引用
            webView = WeakReference(webViewInstance)
            // The strong reference keeps the view alive between creation and attachment; cleanup
            // is what releases it.
            createdWebView = webViewInstance
            Logger.log("WebView 初始化成功")

            // 在確認 WebView 創建成功後再設置初始化標誌
            isInitialized = true
            // Released only after isInitialized is true, so a thread woken by the latch sees a
            // ready view.
            initializationLock.countDown()

            // 加載初始 URL
            loadInitialUrl(context)

        } catch (e: Exception) {
            Logger.log("WebView初始化失敗: ${e.message}")
            // Also released on failure so waiters do not hang; they must then check
            // checkIsInitialized rather than trust the await result.
            initializationLock.countDown()
            return false
        } finally {
            // Runs on both paths, so a failed attempt can be retried.
            isInitializing = false
        }

        return true
    }

    /**
     * Tries the configured default domain, then the first reachable domain from DomainManager,
     * then polls progress to confirm the load; every failure ends in an errorHandler call.
     */
    private fun loadInitialUrl(context: Context) {
        if (webView?.get() == null) {
            Logger.log("WebView 實例不存在，無法加載 URL")
            return
        }

        scope.launch {
            try {
                val initialUrl = AppConfig.Domain.getDefaultDomain(context)
                Logger.log("準備檢查預設域名: $initialUrl")

                // 先測試預設域名
                if (checkDomainAvailability(initialUrl)) {
                    // The check is a suspend call, so the coroutine pauses on the main dispatcher
                    // without blocking the UI.
                    Logger.log("載入預設域名: $initialUrl")
                    loadUrl(initialUrl)
                } else {
                    Logger.log("預設域名不可用，嘗試切換到其他域名")
                    // 預設域名不可用，嘗試其他域名
                    if (!DomainManager.isInitialized()) {
                        // DomainManager is set up lazily here because its domain list is needed
                        // only when the default domain fails.
                        DomainManager.initialize(context)
                    }

                    // firstOrNull checks domains one at a time and stops at the first reachable
                    // one, so each unreachable domain before it adds its full check time.
                    val availableDomain = DomainManager.getInstance().getDomains()
                        .firstOrNull { domain ->
                            checkDomainAvailability(domain)
                        }

                    if (availableDomain != null) {
                        Logger.log("找到可用域名: $availableDomain")
                        DomainManager.getInstance().switchToDomain(availableDomain)
                        Logger.log("載入可用域名: $availableDomain")
                        loadUrl(availableDomain)
                    } else {
                        Logger.log("無法找到可用域名")
                        // true marks this as an initial load for the error page.
                        errorHandler.showErrorPage(true, "無法連接到服務器，請稍後重試")
                    }
                }

                // 等待確認加載成功
                val startTime = System.currentTimeMillis()
                // With a one-second delay, the loop checks progress about ten times; a page that
                // reaches 100 at 3.2 s is seen on the fourth check.
                val timeout = 10000L // 10秒超時
                var isLoaded = false

                while (System.currentTimeMillis() - startTime < timeout && !isLoaded) {
                    delay(1000)
                    webView?.get()?.let { view ->
                        if (view.progress == 100) {
                            isLoaded = true
                            Logger.log("域名加載完成")
                        }
                    }
                }

                if (!isLoaded) {
                    Logger.log("域名加載超時")
                    // Reached only when no check saw progress 100 within the ten seconds.
                    errorHandler.handleDomainError(true, "加載超時，請重試")
                }

            } catch (e: Exception) {
                Logger.log("加載初始URL失敗: ${e.message}")
                // Exceptions from domain checks, DomainManager or loadUrl all end here with the
                // message shown to the user.
                errorHandler.handleDomainError(true, "載入失敗：${e.message}")
            }
        }
    }

    /**
     * Creates four folders under cacheDir/WebView; a failure is only logged, so initialization
     * goes on without them.
     */
    private fun createWebViewCacheDirs(context: Context) {
        try {
            val baseDir = File(context.cacheDir, "WebView")
            // 創建必要的緩存目錄
            arrayOf("Cache", "Code Cache", "GPUCache", "Service Worker").forEach { dir ->
                File(baseDir, dir).apply {
                    if (!exists()) {
                        // mkdirs also creates the WebView parent folder on the first pass.
                        mkdirs()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.log("創建WebView緩存目錄失敗: ${e.message}")
        }
    }

    private fun setupWebViewSettings(view: WebView, context: Context) {
        view.settings.apply {
            // JavaScript 設置
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // Compatibility mode lets an https page load some http subresources instead of
            // blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            // 緩存設置
            cacheMode = WebSettings.LOAD_DEFAULT

            // 顯示設置
            loadWithOverviewMode = true
            useWideViewPort = true
            // TEXT_AUTOSIZING adjusts text size to the wide viewport enabled above.
            setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING)

            // 文字設置
            textZoom = 100
            defaultTextEncodingName = "UTF-8"

            // 字體設置
            defaultFontSize = 16
            // Pages cannot render text below 8, whatever their own CSS asks for.
            minimumFontSize = 8  // 避免極小字體

            // 控制縮放行為
            setSupportZoom(false)
            builtInZoomControls = false  // 不顯示縮放控制項目
            displayZoomControls = false  // 不顯示縮放控制項目
            

            // 檔案訪問
            allowFileAccess = false
            // Together with allowFileAccess and allowContentAccess, pages cannot read file: or
            // content: resources.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            // 其他設置
            setSaveFormData(true)
            setSavePassword(true)
            
            // 自訂 User-Agent
            val originalUserAgent = userAgentString
            // Replaces every "Chrome/" token and then appends the configured suffix, so "Chrome/X
            // Mobile" becomes "AndroidAppChrome/X Mobile" followed by the suffix.
            val newUserAgent = originalUserAgent.replace("Chrome/", "AndroidAppChrome/") + 
                AppConfig.WebView.getCustomUserAgentSuffix(context)
            userAgentString = newUserAgent
            allowContentAccess = false
            blockNetworkImage = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The setter exists only from API 26, hence the version guard.
                safeBrowsingEnabled = false  // 禁用安全瀏覽
            }
        }

        // The software layer and the always-true long-click listener set here are later replaced
        // by setupWebViewAppearance.
        view.apply {
            // 使用軟體渲染層
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)

            // performClick is called so accessibility click handling fires; returning false still
            // lets the WebView process the touch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setOnTouchListener { v, event ->
                    v.performClick()
                    false // 返回 false 讓事件繼續傳播
                }
            }

            // 禁用默認的長按行為
            setOnLongClickListener { true }

            // 設置透明背景
            setBackgroundColor(Color.TRANSPARENT)
        }


    }

    /**
     * Sets scroll bars, layer type, focus and the long-click behaviour that copies a pressed link.
     */
    private fun setupWebViewAppearance(view: WebView) {
        view.apply {
            // 設置背景色
            setBackgroundColor(Color.TRANSPARENT)
            // Overlay style keeps scroll bars from taking layout space if they are re-enabled.
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

            // 設置滾動條
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            // 啟用硬體加速
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // 完全允許文字選擇
            isLongClickable = true
            // Focus in touch mode lets the page receive keyboard input and selection handles.
            isFocusable = true
            isFocusableInTouchMode = true

            // 修改長按行為 - 既允許文字選擇，又允許連結長按
            setOnLongClickListener { view ->
                Logger.log("WebView 長按事件")
                try {
                    // hitTestResult describes the element under the last touch, which is how a
                    // long press on a link is told apart from one on text.
                    val webView = view as? WebView
                    val hitTestResult = webView?.hitTestResult

                    if (hitTestResult != null) {
                        val type = hitTestResult.type
                        val extra = hitTestResult.extra

                        Logger.log("長按類型: $type, 內容: $extra")

                        // 如果是連結
                        if (type == WebView.HitTestResult.ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                            type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

                            // Only link types with a non-empty target are copied; returning true
                            // then consumes the press so no text selection starts.
                            if (!extra.isNullOrEmpty()) {
                                // 複製連結到剪貼簿
                                val clipboard = view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("連結", extra)
                                clipboard.setPrimaryClip(clip)

                                // 顯示提示
                                Toast.makeText(view.context, "連結已複製", Toast.LENGTH_SHORT).show()
                                Logger.log("已複製連結: $extra")
                                return@setOnLongClickListener true
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Errors are logged and fall through to return false, so a failure still
                    // leaves normal selection working.
                    Logger.log("長按事件處理失敗: ${e.message}")
                }

                // 對於其他類型的長按，返回false讓系統處理文字選擇
                return@setOnLongClickListener false
            }
        }
    }

    /**
     * Sends known app schemes to external apps and other URLs through handleUrl, and tracks page
     * start, finish and errors.
     */
    private fun setupWebViewClient(view: WebView) {
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Without a request URL the WebView is left to handle the load itself.
                val url = request?.url?.toString() ?: return false

                // 處理第三方應用 URL
                when {
                    // Each pair of app schemes maps to handleExternalApp with a display name and
                    // the message shown when no app opens it; every other URL goes to handleUrl.
                    url.startsWith("weixin:") || url.startsWith("wechat:") -> {
                        return handleExternalApp(url, "微信", "請安裝微信應用以完成支付")
                    }
                    url.startsWith("alipay:") || url.startsWith("alipays:") -> {
                        return handleExternalApp(url, "支付寶", "請安裝支付寶應用以完成支付")
                    }
                    url.startsWith("mqq:") || url.startsWith("mqqapi:") -> {
                        return handleExternalApp(url, "QQ", "請安裝QQ應用以繼續")
                    }
                    url.startsWith("openapp.jdmobile:") || url.startsWith("jdmobile:") -> {
                        return handleExternalApp(url, "京東", "請安裝京東應用以繼續")
                    }
                    else -> return handleUrl(url, view)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Logger.log("開始加載頁面: $url")

                activity?.get()?.showLoading()
                // A new timeout coroutine starts on every page start; none is cancelled on finish,
                // each ends on reaching progress 100 or its own ten seconds.
                startLoadingTimeout(url)
                
                // 只有在加載實際URL時才將 isInitialized 設為 false
                if (url != null && !url.startsWith("about:")) {
                    // about: pages, such as the about:blank loaded by cleanup, leave the flag
                    // unchanged.
                    isInitialized = false
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Logger.log("頁面加載完成: $url")
                activity?.get()?.hideLoading()

                // 只有在加載實際URL時，才標記為已初始化
                if (url != null && !url.startsWith("about:")) {
                    // Marks the view initialized even when no initializeWebView call is running,
                    // so checkIsInitialized follows real page loads.
                    isInitialized = true
                    Logger.log("實際URL加載完成，標記為已初始化：$url")
                }

                // onPageFinished can fire before progress reaches 100, so the progress is only
                // logged here.
                view?.let {
                    if (it.progress == 100) {
                        Logger.log("頁面完全載入")
                    } else {
                        Logger.log("頁面載入進度: ${it.progress}%")
                    }
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val errorMessage = error?.description?.toString()
                // Must be read before handleError, which may start another load; the value is only
                // logged.
                val isInitialLoad = !isInitialized

                Logger.log("收到錯誤，isInitialLoad: $isInitialLoad")
                errorHandler.handleError(request, error, errorMessage)
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Only main-frame server errors are passed on, see handleHttpError.
                handleHttpError(request, errorResponse)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // 證書錯誤時取消載入
                super.onReceivedSslError(view, handler, error)
            }
        }
    }

    /**
     * Always returns true, so the WebView never tries to load these schemes, even when no app
     * opened them. A missing app makes startActivity throw, which shows the fallback message.
     */
    private fun handleExternalApp(url: String, appName: String, fallbackMessage: String): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Needed when the intent is started from a context that is not an activity task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // With no attached activity nothing is launched, yet true is still returned.
            activity?.get()?.startActivity(intent)
            true
        } catch (e: Exception) {
            Logger.log("無法打開$appName: ${e.message}")
            activity?.get()?.let {
                Toast.makeText(it, fallbackMessage, Toast.LENGTH_LONG).show()
            }
            true
        }
    }

    /**
     * Acts only on main-frame responses with status 500 or more: a 503 for the page goes to the
     * error handler, while a 404 page or a 503 image is ignored.
     */
    fun handleHttpError(request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        if (request?.isForMainFrame == true && errorResponse != null) {
            val statusCode = errorResponse.statusCode
            if (statusCode >= 500) {
                Logger.log("服務器錯誤: $statusCode")
                errorHandler.handleError(request, null, "HTTP Error: $statusCode")
            }
        }
    }

    /**
     * Polls every second for ten seconds and stops early at progress 100. After the time runs out
     * it switches domains only if the view still shows this URL below 100, so if page B replaced
     * page A at 4 s, A's timeout does nothing.
     */
    private fun startLoadingTimeout(url: String?) {
        scope.launch {
            try {
                // 設置10秒超時
                val startTime = System.currentTimeMillis()
                val timeout = 10000L

                // 監控載入進度
                while (System.currentTimeMillis() - startTime < timeout) {
                    delay(1000) // 每秒檢查一次
                    webView?.get()?.let { wv ->
                        if (wv.progress == 100) {
                            Logger.log("頁面載入完成，取消超時檢測")
                            return@launch
                        }
                    }
                }

                // 如果到達這裡，表示超時了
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
        // A null URL gives false; a URL is matched if it contains "/api/" or "/v1/" anywhere.
        return url?.contains("/api/") == true || url?.contains("/v1/") == true
    }

    /**
     * Forwards load progress to the activity, forces text selection once a page completes, and
     * hands file pickers to the activity.
     */
    private fun setupWebChromeClient(view: WebView) {
        view.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                activity?.get()?.updateLoadingProgress(newProgress)

                // 當頁面載入完成時，嘗試啟用文字選擇
                if (newProgress == 100) {
                    Logger.log("頁面載入完成 - 啟用文字選擇")

                    // Injects a style that sets user-select to text on every element, overriding
                    // page CSS that blocks selection.
                    view?.evaluateJavascript(
                        "javascript:(function() {\n    // 啟用基本文字選擇\n    var style = document.createElement('style');\n    style.innerHTML = '* { -webkit-user-select: text !important; user-select: text !important; }';\n    document.head.appendChild(style);\n    \n    console.log('頁面載入完成 - 已啟用文字選擇');\n})();"
                    ) { result ->
                        Logger.log("文字選擇腳本執行完成")
                    }
                }
            }

            // Returning true means the activity now owns filePathCallback and must complete it;
            // false tells the WebView this client did not take the request.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val activityInstance = activity?.get()
                if (activityInstance != null && filePathCallback != null) {
                    activityInstance.handleFileChooser(filePathCallback)
                    return true
                }
                return false
            }
        }
    }

    /**
     * http and https return false, so the WebView loads them in place. intent: URLs go to the
     * activity and return true unless that throws. Any other scheme is handed to the activity,
     * with a reload of the current domain if that fails, and always returns true.
     */
    private fun handleUrl(url: String, view: WebView?): Boolean {
        return when {
            url.startsWith("http://") || url.startsWith("https://") -> false
            url.startsWith("intent:") -> {
                try {
                    activity?.get()?.startExternalAction(url)
                } catch (e: Exception) {
                    Logger.log("Intent URL 處理失敗: ${e.message}")
                    return false
                }
                true
            }
            else -> {
                try {
                    activity?.get()?.startExternalAction(url)
                } catch (e: Exception) {
                    Logger.log("處理URL失敗: ${e.message}")
                    try {
                        // The current domain is reloaded only when DomainManager is ready and has
                        // one; otherwise the page stays where it was.
                        if (DomainManager.isInitialized()) {
                            val currentDomain = DomainManager.getInstance().getCurrentDomain()
                            if (currentDomain != null) {
                                view?.loadUrl(currentDomain)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.log("切換域名失敗: ${e.message}")
                    }
                }
                true
            }
        }
    }

    /**
     * Prefers the health checker's best domain and falls back to switchToNextDomain; without an
     * initialized DomainManager it only logs and returns.
     */
    private fun handleLoadError() {
        scope.launch {
            try {
                if (!DomainManager.isInitialized()) {
                    Logger.log("DomainManager未初始化，無法處理載入錯誤")
                    return@launch
                }

                val domainManager = DomainManager.getInstance()

                // 嘗試使用健康度最好的域名
                val bestDomain = domainManager.getHealthChecker().getBestDomain()
                if (bestDomain != null) {
                    Logger.log("切換到最佳域名: $bestDomain")
                    loadUrl(bestDomain)
                } else {
                    // 嘗試下一個域名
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
     * Records the activity, builds the view if none exists, moves it into container full-size and
     * starts a load if nothing has been requested yet.
     */
    fun attachToActivity(activity: MainActivity, container: ViewGroup) {
        Logger.log("準備附加 WebView 到 Activity")
        // Stored before initialization so callbacks fired by the first load can already reach the
        // activity.
        this.activity = WeakReference(activity)

        // 檢查是否需要重新初始化
        if (webView?.get() == null) {
            Logger.log("WebView 未初始化，嘗試重新初始化")
            // A failed attempt leaves container empty; a later call can retry.
            if (!initializeWebView(activity.applicationContext)) {
                Logger.log("WebView 初始化失敗，無法附加")
                return
            }
        }

        // 附加 WebView
        webView?.get()?.let { view ->
            try {
                // A view may have only one parent and addView throws if it still has one, so the
                // view is first removed from any earlier container.
                Logger.log("開始附加 WebView")
                // 確保從舊容器移除
                (view.parent as? ViewGroup)?.removeView(view)

                // 加入新容器
                container.addView(view, createLayoutParams())
                Logger.log("WebView 附加成功")

                // 確認加載狀態
                if (view.url.isNullOrEmpty()) {
                    // url stays null until a load has been requested.
                    Logger.log("WebView URL為空，重新加載")
                    loadInitialUrl(activity.applicationContext)
                }
            } catch (e: Exception) {
                Logger.log("附加 WebView 失敗: ${e.message}")
            }
        }
    }

    /**
     * Fills the container in both directions.
     */
    private fun createLayoutParams(): ViewGroup.LayoutParams {
        return ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * 檢查域名是否可用
     */
    suspend fun checkDomainAvailability(domain: String): Boolean {
        // Delegates to the error handler, which owns the reachability check.
        return errorHandler.checkDomainAvailability(domain)
    }


    fun showErrorPage(isInitialLoad: Boolean = false, errorMessage: String? = null) {
        // Both defaults describe a later load with the handler's own message.
        errorHandler.showErrorPage(isInitialLoad, errorMessage)
    }

    fun checkIsInitialized(): Boolean {
        // Uses the same two conditions as the early return in initializeWebView.
        return isInitialized && webView?.get() != null
    }

    /**
     * Adds the initial path only when one is configured. It then stops the current load and clears
     * cache and history, so Back cannot return to pages of the previous domain.
     */
    fun loadUrl(url: String) {
        // 只在需要時才拼接初始路徑
        val fullUrl = if (AppConfig.Domain.initialPath != null) {
            appendInitialPathIfNeeded(url)
        } else {
            url
        }

        Logger.log("準備加載URL: $fullUrl")
        webView?.get()?.let { view ->
            try {
                // 重置視圖狀態
                view.stopLoading()
                // true also clears disk cache files, not only memory.
                view.clearCache(true)
                view.clearHistory()

                // 加載 URL
                view.loadUrl(fullUrl)
                Logger.log("URL加載請求已發送: $fullUrl")
            } catch (e: Exception) {
                Logger.log("載入URL失敗: $fullUrl, 錯誤: ${e.message}")
            }
        } ?: Logger.log("WebView實例為空，無法加載URL: $fullUrl")
    }

    private fun appendInitialPathIfNeeded(url: String): String {
        return try {
            val absoluteUrl = if (url.startsWith("http://") || url.startsWith("https://")) url else "https://$url"
            val urlObj = URL(absoluteUrl)

            // 檢查當前URL是否已經包含路徑
            if (urlObj.path.isNullOrEmpty() || urlObj.path == "/") {
                if (urlObj.query == null) {  // 確保沒有查詢參數
                    // 只在完全沒有路徑時添加預設路徑
                    return AppConfig.Domain.buildFullUrl(absoluteUrl)
                }
            }

            // 如果已經有指定路徑或查詢參數，直接返回原URL
            url
        } catch (e: Exception) {
            url
        }
    }

    /**
     * Null until attachToActivity runs or after cleanup.
     */
    fun getContext(): Context? {
        return activity?.get()?.applicationContext
    }

    fun getActivity(): MainActivity? {
        return activity?.get()
    }

    fun getCurrentUrl(): String? {
        return webView?.get()?.url
    }

    fun getCurrentDomainFromUrl(): String? {
        return getCurrentUrl()?.let { url ->
            try {
                val urlObj = URL(url)
                "${urlObj.protocol}://${urlObj.host}"
            } catch (e: Exception) {
                null
            }
        }
    }

    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>? = null) {
        // Does nothing when the view is gone; resultCallback is then never called.
        webView?.get()?.evaluateJavascript(script, resultCallback)
    }

    fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String,
        mimeType: String,
        encoding: String,
        historyUrl: String?
    ) {
        webView?.get()?.loadDataWithBaseURL(
            baseUrl,
            data,
            mimeType,
            encoding,
            historyUrl
        )
    }

    fun addJsInterface(jsInterface: Any, name: String) {
        // The object is reachable from the page under name after the next page load.
        webView?.get()?.addJavascriptInterface(jsInterface, name)
    }

    /**
     * Does nothing until an activity is attached, because the context comes from it.
     */
    fun loadDefaultDomain() {
        getContext()?.let { context ->
            loadUrl(AppConfig.Domain.getDefaultDomain(context))
        }
    }

    // 使用 CountDownLatch 来控制初始化
    fun awaitInitialization(timeout: Long, unit: TimeUnit): Boolean {
        // Returns false on timeout without throwing; the catch covers interruption. A true result
        // can follow a failed initialization.
        return try {
            initializationLock.await(timeout, unit)
        } catch (e: Exception) {
            Logger.log("等待WebView初始化超時: ${e.message}")
            false
        }
    }

    fun canGoBack(): Boolean {
        return webView?.get()?.canGoBack() ?: false
    }

    fun goBack() {
        webView?.get()?.goBack()
    }

    // 生命週期控制
    fun onResume() {
        // onResume restarts this view, while resumeTimers is process-wide and affects every
        // WebView.
        webView?.get()?.onResume()
        webView?.get()?.resumeTimers()
    }

    fun onPause() {
        webView?.get()?.onPause()
        // pauseTimers stops JavaScript timers in all WebViews of the process, not only this one.
        webView?.get()?.pauseTimers()
    }

    /**
     * Same work as the manual onResume, for a lifecycle owner this observer is registered with.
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
     * Blanks, clears and destroys the view, then resets all references so the manager cannot be
     * reused.
     */
    fun cleanup() {
        webView?.get()?.apply {
            // 停止所有操作
            loadUrl("about:blank")
            clearHistory()
            // 清除緩存
            clearCache(true)
            destroy()
        }
        // Nulling both references lets the destroyed view be collected.
        webView = null
        createdWebView = null
        activity = null
        isInitialized = false
        // Stops the loading timeout and load coroutines of this discarded instance.
        scope.cancel()
        // The next getInstance builds a new manager with a fresh latch and scope, since this
        // scope, once cancelled, can launch nothing.
        instance = null
    }
}
