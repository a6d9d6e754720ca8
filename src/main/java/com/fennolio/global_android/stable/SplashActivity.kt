/*
 * Shows a splash image while permissions are obtained and a reachable server domain is found, then
 * opens MainActivity. onCreate hands the permission step to PermissionManager; when it reports
 * success, or when onResume later finds battery optimization disabled, startInitializationProcess
 * initializes DomainManager and WebViewManager and races a domain check against a five-second
 * minimum display time. The domain check tries the current domain first and otherwise probes the
 * whole list in batches of eight, switching DomainManager to the first domain that answers with a
 * 2xx or 3xx status. MainActivity opens normally on success and with the showErrorPage extra on
 * failure, while a refusal in the activity's own permission dialogs leads to a dialog that kills
 * the process. Boolean flags shared by the lifecycle callbacks keep the permission check and the
 * initialization run from starting twice.
 */
package com.fennolio.global_android.stable

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fennolio.global_android.R
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.web.WebViewManager
import com.fennolio.global_android.util.Logger
import com.fennolio.global_android.util.PermissionManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.net.HttpURLConnection
import java.net.URL

/**
 * Lifecycle callbacks, Handler posts, dialog buttons and the coroutines of scope all run on the
 * main thread, so the flag fields below are read and written without locking; the network probes
 * move to Dispatchers.IO inside probe.
 */
class SplashActivity : AppCompatActivity() {

    /**
     * Holds the key of the permission whose dialog or settings screen is open
     * ("battery_optimization" or "schedule_exact_alarm"); null means none. onActivityResult clears
     * it only when that permission was granted.
     */
    private var currentRequestingPermission: String? = null
    /**
     * Set when checkPermissionsAndProceed begins and left set while a request is outstanding,
     * which tells onResume that a delayed re-check is due. It is not cleared when
     * PermissionManager reports success at once, so the first onResume still runs its re-check.
     */
    private var isHandlingPermissions: Boolean = false

    // 视图组件
    private lateinit var gifImageView: ImageView

    // 时间控制
    private var startTime: Long = 0L

    // 协程管理
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var loadingJob: Job? = null

    // 状态管理
    private var initializationStarted = false
    /**
     * True from the start of startInitializationProcess until its coroutine ends, so a second call
     * during a run returns at once. initializationStarted, by contrast, is a one-way flag set only
     * by the callers in onResume, proceedWithInitialization and the permission chain.
     */
    private var isInitializing = false

    // 权限相关变量
    private var waitingForPermissionResult = false
    private var requiredPermissions: List<String>? = null

    // 域名检测结果
    private var defaultDomainAvailable = false

    /**
     * Request codes passed to startActivityForResult for the two settings screens and matched
     * again in onActivityResult.
     */
    companion object {
        // 权限请求码
        private const val REQUEST_BATTERY_OPTIMIZATION = 1001
        private const val REQUEST_SCHEDULE_EXACT_ALARM = 1002
    }

    /**
     * startTime is taken before the views and the permission check, so time spent on permissions
     * counts toward the five-second minimum display.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // 记录首次启动时间
        startTime = System.currentTimeMillis()

        Logger.log("SplashActivity onCreate")

        try {
            initViews()

            // 检查权限后继续流程
            checkPermissionsAndProceed()

        } catch (e: Exception) {
            Logger.log("SplashActivity onCreate failed: ${e.message}")
            e.printStackTrace()
            // Any exception from view setup or the permission call finishes this activity without
            // opening MainActivity.
            finishApp()
        }
    }

    /**
     * The guard allows one check at a time; a new check only happens after onResume clears
     * isHandlingPermissions. On immediate success initialization starts without setting
     * initializationStarted, and isInitializing then blocks the duplicate start the first onResume
     * re-check attempts.
     */
    private fun checkPermissionsAndProceed() {
        if (isHandlingPermissions) {
            return // 防止重复调用
        }

        isHandlingPermissions = true

        // 先检查当前权限状态
        val currentStatus = PermissionManager.getInstance().getPermissionStatus(this)
        Logger.log("當前權限狀態: $currentStatus")

        // The decision rests on this call alone; the status read above is only logged. A false
        // result returns with isHandlingPermissions still set, and the flow resumes from onResume
        // after the user comes back.
        val permissionResult = PermissionManager.getInstance().checkAndRequestPermissions(this)
        if (!permissionResult) {
            Logger.log("等待權限授予")
            return
        }

        startInitializationProcess()
    }

    /**
     * Picks at most one splash image by resource name, in the order static, animated WebP, GIF,
     * and falls back to a white background when none is packaged or the lookup throws. Both Glide
     * caches are turned off, so the image is decoded from resources on each load.
     */
    private fun initViews() {
        gifImageView = findViewById(R.id.splashImage)

        // 去除窗口阴影
        window.decorView.elevation = 0f

        try {
            // 通过资源名称查找可用的启动图片
            val staticResId = resources.getIdentifier("splash_static", "drawable", packageName)
            val animatedWebpResId = resources.getIdentifier("splash_animation_webp", "drawable", packageName)
            val animatedGifResId = resources.getIdentifier("splash_animation", "drawable", packageName)

            when {
                // 1. 静态图片 - 优先级最高
                staticResId != 0 -> {
                    Glide.with(this)
                        .load(staticResId)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)  // 不做磁盘缓存
                        .skipMemoryCache(true)  // 跳过内存缓存，每次重新加载
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.log("静态图片加载失败")
                                // Returning true marks the failure as handled, so Glide does not
                                // hand it to the target and no error drawable is set; the splash
                                // flow continues either way.
                                return true
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.log("静态图片加载成功")
                                // Returning false lets Glide put the loaded drawable into
                                // gifImageView as usual.
                                return false
                            }
                        })
                        .into(gifImageView)
                }

                // 2. WebP动画
                animatedWebpResId != 0 -> {
                    Glide.with(this)
                        .load(animatedWebpResId)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.log("WebP加载失败")
                                return true
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.log("WebP动画加载成功")
                                return false
                            }
                        })
                        .into(gifImageView)
                }

                // 3. GIF动画
                animatedGifResId != 0 -> {
                    // asGif decodes the resource as a GifDrawable, which is why this listener is
                    // typed on GifDrawable instead of Drawable.
                    Glide.with(this)
                        .asGif()
                        .load(animatedGifResId)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .listener(object : RequestListener<GifDrawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<GifDrawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.log("GIF动画加载失败")
                                return true
                            }

                            override fun onResourceReady(
                                resource: GifDrawable,
                                model: Any,
                                target: Target<GifDrawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                Logger.log("GIF动画加载成功")
                                return false
                            }
                        })
                        .into(gifImageView)
                }

                // 4. 都不存在 - 使用默认背景
                else -> {
                    // Reached only when all three lookups returned 0.
                    gifImageView.setBackgroundColor(Color.WHITE)
                }
            }
        } catch (e: Exception) {
            Logger.log("啟動圖片載入失敗: ${e.message}")
            gifImageView.setBackgroundColor(Color.WHITE)
        }
    }

    // 权限检查
    private fun checkAllPermissions(): Boolean {
        // 检查电池优化权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                return false
            }
        }

        // 检查精确闹钟权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                return false
            }
        }

        // Every check that applies to this API level passed; below API 23 both checks are skipped
        // and the result is true.
        return true
    }

    // 从权限页面返回后验证
    override fun onResume() {
        super.onResume()

        // The re-check waits 500 ms so the system can report the new exemption state after a
        // return from a settings screen. Only battery optimization is checked here, through
        // PermissionManager.
        if (isHandlingPermissions) {
            // 用户可能从权限页面返回，延迟验证权限状态
            Handler(Looper.getMainLooper()).postDelayed({
                val allGranted = PermissionManager.getInstance().isBatteryOptimizationDisabled(this)
                if (allGranted) {
                    isHandlingPermissions = false
                    // initializationStarted makes this start one-shot across repeated resumes, and
                    // isInitializing still stops it when checkPermissionsAndProceed already
                    // started a run.
                    if (!initializationStarted) {
                        initializationStarted = true
                        startInitializationProcess()
                    }
                } else {
                    // 权限未全部授予，重新检查
                    // Back from the settings screen, the earlier request is over, so the flag is
                    // cleared and the check asks again.
                    if (waitingForPermissionResult) {
                        waitingForPermissionResult = false
                        isHandlingPermissions = false
                    }
                    // If the activity was not paused since the request, waitingForPermissionResult
                    // is false, isHandlingPermissions stays set and this call returns at its
                    // guard, so no new request is made until a real return from the request
                    // screen.
                    checkPermissionsAndProceed()
                }
            }, 500)
        }
    }

    override fun onPause() {
        super.onPause()
        // The system's exemption request pauses the splash while the permission is being handled.
        if (isHandlingPermissions) waitingForPermissionResult = true
    }

    /**
     * Same one-shot start as the branch in onResume: the first call sets initializationStarted and
     * starts initialization, later calls do nothing.
     */
    private fun proceedWithInitialization() {
        if (!initializationStarted) {
            initializationStarted = true
            startInitializationProcess()
        }
    }

    // 统一初始化流程
    private fun startInitializationProcess() {
        // A repeat call during a run only logs. A run ends by calling proceedToMainActivity unless
        // the scope is cancelled first.
        if (isInitializing) {
            Logger.log("初始化已在進行中")
            return
        }

        isInitializing = true

        // scope uses Dispatchers.Main, so this coroutine and its async children share the UI
        // thread.
        scope.launch {
            try {
                Logger.log("開始初始化流程")

                // 1. 初始化 DomainManager
                DomainManager.initialize(applicationContext)
                Logger.log("DomainManager 初始化完成")

                // 2. 初始化 WebViewManager
                val webViewManager = WebViewManager.getInstance()
                // A false result is turned into an exception so the catch below sends the user to
                // the error page like any other initialization failure.
                if (!webViewManager.initializeWebView(applicationContext)) {
                    throw Exception("WebView 初始化失敗")
                }
                Logger.log("WebView 初始化完成")

                // 3. 并行执行域名检测和最小动画时间
                Logger.log("開始並行處理域名檢測和動畫時間")

                // Both async blocks are children of this coroutine and run concurrently, so the
                // total wait is the longer of the domain check and the remaining display time, not
                // their sum.
                val domainCheckDeferred = async {
                    performDomainCheck()
                }

                val minTimeDeferred = async {
                    // 保证启动画面至少显示一段时间
                    val elapsed = System.currentTimeMillis() - startTime
                    // Example: if the permission step took 2000 ms since onCreate, the splash
                    // waits another 3000 ms; after 7000 ms no delay is added.
                    if (elapsed < 5000L) {
                        delay(5000L - elapsed)
                    }
                }

                // 等待两个任务完成，并获取域名检测结果
                val domainCheckResult = domainCheckDeferred.await()
                minTimeDeferred.await()

                // 根据域名检测结果决定去向
                if (domainCheckResult) {
                    // A failed domain check is not an exception here: MainActivity still opens,
                    // only with the error-page extra.
                    Logger.log("✅ 檢測到可用域名，準備進入主頁面")
                    proceedToMainActivity(false)  // 正常进入
                } else {
                    Logger.log("❌ 未檢測到可用域名，準備進入錯誤頁面")
                    proceedToMainActivity(true)   // 显示错误页面
                }

            } catch (e: Exception) {
                // Cancelled by onDestroy (e.g. a rotation): this instance is gone and opens nothing.
                if (e is CancellationException) throw e
                // Any other failure goes to the error page; proceedToMainActivity does nothing once
                // the activity is finishing.
                Logger.log("初始化過程發生錯誤: ${e.message}")
                // 即使有错误也要进入主页面，让MainActivity显示错误页面
                proceedToMainActivity(true)
            } finally {
                // Reset after success, failure or cancellation alike, so a later call can start a
                // new run.
                isInitializing = false
            }
        }
    }

    /**
     * 域名检测：先检测预设域名，不可用时再批量检测所有域名
     */
    private suspend fun performDomainCheck(): Boolean {
        // Returns true only when the current domain answers within 5 seconds or
        // performQuickBatchCheck switches to another domain. A list still empty after the fetch, a
        // fetch that throws or times out, and any other exception all give false.
        try {
            Logger.log("🔍 開始執行域名檢測")

            val domainManager = DomainManager.getInstance()

            // 获取域名列表
            var domains = domainManager.getDomains()
            if (domains.isEmpty()) {
                Logger.log("域名列表為空，嘗試獲取域名")
                try {
                    // The fetch and the re-read share one 8-second budget; running over throws a
                    // timeout exception, caught below as a failed fetch.
                    withTimeout(8000L) {
                        fetchDomains(domainManager, domains)
                        // fetchDomains returns nothing, so the refreshed list is read back from
                        // DomainManager.
                        domains = domainManager.getDomains()
                    }

                    if (domains.isEmpty()) {
                        Logger.log("⚠️ 獲取域名列表後仍為空")
                        return false
                    }

                    Logger.log("✅ 成功獲取域名列表: ${domains.size} 個域名")
                } catch (e: Exception) {
                    Logger.log("❌ 獲取域名列表失敗: ${e.message}")
                    return false
                }
            }

            // 第一步：快速检测预设域名（最多5秒）
            val currentDomain = domainManager.getCurrentDomain()
            // With no current domain this step is skipped and the batch check starts at once. The
            // current domain stays in the list, so a failed default is probed again in the batch.
            currentDomain?.let { defaultDomain ->
                Logger.log("⚡ 快速檢測預設域名: $defaultDomain")

                // quickCheckSingleDomain turns every failure, a timeout included, into false, so
                // this branch only decides between returning early and falling through.
                val isDefaultAvailable = quickCheckSingleDomain(defaultDomain, 5000)

                if (isDefaultAvailable) {
                    Logger.log("✅ 預設域名可用，直接進入主頁面: $defaultDomain")
                    return true // 立即返回，不继续检测其他域名
                } else {
                    Logger.log("❌ 預設域名不可用: $defaultDomain")
                }
            }

            // 第二步：预设域名不可用，批量检测所有域名
            Logger.log("🔍 預設域名不可用，開始並行批次檢測所有域名")
            return performQuickBatchCheck(domains)

        } catch (e: Exception) {
            Logger.log("❌ 域名檢測過程異常: ${e.message}")
            return false
        }
    }

    /**
     * 快速检测单个域名，证书校验失败时视为不可用
     */
    private suspend fun quickCheckSingleDomain(domain: String, timeoutMs: Long): Boolean {
        // withTimeout bounds the coroutine, while probe gives the same value to the connect and
        // read timeouts that bound the blocking socket calls, which coroutine cancellation does
        // not interrupt.
        return try {
            withTimeout(timeoutMs) {
                checkDomain(domain, timeoutMs)
            }
        } catch (e: Exception) {
            // Both branches return false; the message test only chooses the log text, separating
            // certificate-validation failures from other errors.
            if (e.message?.contains("CertPathValidatorException") == true ||
                e.message?.contains("Trust anchor") == true) {

                Logger.log("❌ SSL檢測失敗: $domain -> ${e.message}")
                return false

            } else {
                Logger.log("❌ 域名檢測失敗: $domain -> ${e.message}")
                return false
            }
        }
    }

    /**
     * HTTP备用检测方案
     */
    private suspend fun tryHttpFallback(domain: String, timeoutMs: Long): Boolean {
        // Any failure, the timeout included, returns false.
        return try {
            withTimeout(timeoutMs / 2) {
                checkDomainHttp(domain, timeoutMs)
            }
        } catch (e: Exception) {
            Logger.log("❌ HTTP檢測也失敗: $domain -> ${e.message}")
            false
        }
    }

    /**
     * 域名列表为空时，从 API 更新域名列表
     */
    private suspend fun fetchDomains(domainManager: DomainManager, domains: List<String>) {
        // The domains argument is used only for the count in this log line.
        Logger.log("從 API 更新域名列表（目前 ${domains.size} 個）")
        domainManager.forceUpdateDomainList()
    }

    /**
     * HTTPS 检测：2xx 或 3xx 视为可用；证书校验失败等异常向上抛出
     */
    private suspend fun checkDomain(domain: String, timeoutMs: Long): Boolean =
        probe(if (domain.startsWith("http")) domain else "https://$domain", timeoutMs)

    /**
     * HTTP 检测
     */
    private suspend fun checkDomainHttp(domain: String, timeoutMs: Long): Boolean =
        probe("http://" + domain.substringAfter("://"), timeoutMs)

    private suspend fun probe(url: String, timeoutMs: Long): Boolean = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Connect and read are limited separately, so one slow probe can hold an IO thread for
            // about both limits together before failing.
            connection.connectTimeout = timeoutMs.toInt()
            connection.readTimeout = timeoutMs.toInt()
            connection.responseCode in 200..399
        } finally {
            // disconnect runs in finally, so the connection is released whether the status was
            // read or an exception was thrown.
            connection.disconnect()
        }
    }

    /**
     * 按完成顺序等待，返回第一个非空结果并取消其余任务；都为空时返回 null
     */
    private suspend fun awaitFirstValid(tasks: List<Deferred<String?>>): String? {
        // Example: with tasks A, B, C where A finishes with null and then B with "b.com", the
        // first select removes A, the second returns "b.com" and cancels C. An empty list returns
        // null at once.
        val pending = tasks.toMutableList()
        while (pending.isNotEmpty()) {
            // select resumes with whichever pending task completes first, paired with its result
            // so that task can be removed. A task that failed or was cancelled rethrows here and
            // ends the loop with that exception.
            val (task, result) = select<Pair<Deferred<String?>, String?>> {
                pending.forEach { task -> task.onAwait { task to it } }
            }
            pending.remove(task)
            if (result != null) {
                // Only the still-pending tasks are cancelled; the winner has already completed.
                pending.forEach { it.cancel() }
                return result
            }
        }
        return null
    }

    /**
     * 分批并行检测域名，找到可用域名即切换
     */
    private suspend fun performQuickBatchCheck(domains: List<String>): Boolean {
        // Scans batches in list order and returns true after switching DomainManager to the first
        // domain that answers; any exception along the way gives false.
        return try {
            Logger.log("🔄 開始快速批次檢測 ${domains.size} 個域名")

            // At most eight probes run at once; 20 domains give batches of 8, 8 and 4.
            val batches = domains.chunked(8)

            for ((batchIndex, domainBatch) in batches.withIndex()) {
                Logger.log("📦 檢測批次 ${batchIndex + 1}/${batches.size}: ${domainBatch.size} 個域名")

                // 每个域名一个任务，可用时返回该域名，否则返回 null
                val deferredResults: List<Deferred<String?>> = domainBatch.map { domain ->
                    scope.async {
                        // Each task is started in the activity's scope, not as a child of this
                        // coroutine, so it stops through the explicit cancels below or
                        // scope.cancel in onDestroy. The 3-second per-domain limit fits inside the
                        // 5-second batch wait.
                        if (quickCheckSingleDomain(domain, 3000L)) domain else null
                    }
                }

                // 等待批次中的可用域名（5秒超时）
                var quickestDomain: String? = null
                try {
                    // Within a batch the domain that answers first wins, not the one earliest in
                    // the list. If every task ends with null before 5 seconds, this returns
                    // normally with quickestDomain still null and the next batch follows.
                    withTimeout(5000) {
                        quickestDomain = awaitFirstValid(deferredResults)
                    }
                } catch (e: Exception) {
                    // Reached on the 5-second timeout or when awaitFirstValid rethrows a task's
                    // exception; either way the batch counts as having no usable domain.
                    Logger.log("⚠️ 批次 ${batchIndex + 1} 超時: ${e.message}")
                    // 取消所有任务
                    deferredResults.forEach { task: Deferred<String?> ->
                        try {
                            task.cancel()
                        } catch (_: Exception) {}
                    }
                }

                // Copied into a val so the null check can smart-cast; quickestDomain is a var
                // captured by the timeout lambda.
                val foundDomain = quickestDomain
                if (foundDomain != null) {
                    DomainManager.getInstance().switchToDomain(foundDomain)
                    return true
                }

                Logger.log("❌ 批次 ${batchIndex + 1} 無可用域名")

                // 批次间短暂等待
                if (batchIndex < batches.size - 1) {
                    // The pause is skipped after the last batch, so a check where every batch
                    // failed ends without extra delay.
                    delay(300)
                }
            }

            Logger.log("⚠️ 所有域名批次檢測完畢，未找到可用域名")
            return false

        } catch (e: Exception) {
            Logger.log("❌ 批次檢測異常: ${e.message}")
            return false
        }
    }

    // 检查是否所有组件都初始化完成
    private fun isAllInitialized(): Boolean {
        // True only when DomainManager and WebViewManager both report being initialized; an
        // exception from either check gives false instead of propagating.
        return try {
            DomainManager.isInitialized() &&
                    WebViewManager.getInstance().checkIsInitialized()
        } catch (e: Exception) {
            Logger.log("檢查初始化狀態失敗: ${e.message}")
            false
        }
    }

    // 依次请求尚未授予的权限
    private fun checkAndRequestNextPermission() {

        // 如果已经有权限被请求，等待用户响应
        if (currentRequestingPermission != null) {
            // Permissions are requested one at a time: while one dialog or settings screen is
            // open, calls wait until onActivityResult clears the key.
            return
        }

        // 检查电池优化权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                // The key is set before the dialog opens, so a call made while the dialog is
                // showing returns at the guard above.
                currentRequestingPermission = "battery_optimization"
                showPermissionRequest("battery_optimization")
                return
            }
        }

        // 检查精确闹钟权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                // Checked only once the battery exemption is in place, so a device missing both
                // sees the battery request first and this one after returning.
                currentRequestingPermission = "schedule_exact_alarm"
                showPermissionRequest("schedule_exact_alarm")
                return
            }
        }

        // 所有权限都准备好了，继续初始化
        if (!initializationStarted) {
            // Reached when every check that applies is granted, which includes devices below API
            // 23 where neither check runs.
            initializationStarted = true
            startInitializationProcess()
        }
    }

    /**
     * Maps the two permission keys to their explanation strings; any other key gets the default
     * message.
     */
    private fun getPermissionMessage(permissionType: String): String {
        return when (permissionType) {
            "battery_optimization" -> {
                getString(R.string.battery_permission_message)
            }
            "schedule_exact_alarm" -> {
                getString(R.string.background_permission_message)
            }
            else -> {
                getString(R.string.default_permission_message)
            }
        }
    }

    /**
     * The dialog cannot be dismissed, so the user must pick a button: Allow opens the matching
     * settings screen, Deny leads to the exit dialog. For an unknown key Allow does nothing and
     * the dialog just closes.
     */
    private fun showPermissionRequest(permissionType: String) {
        val message = getPermissionMessage(permissionType)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_request_title))
            .setMessage(message)
            .setPositiveButton(getString(R.string.allow)) { _, _ ->
                when (permissionType) {
                    "battery_optimization" -> requestBatteryOptimization()
                    "schedule_exact_alarm" -> requestScheduleExactAlarm()
                }
            }
            .setNegativeButton(getString(R.string.deny)) { _, _ ->
                showPermissionDeniedAndExit()
            }
            .setCancelable(false)
            .show()
    }

    // 请求忽略电池优化
    private fun requestBatteryOptimization() {
        try {
            val intent = Intent().apply {
                // System screen that asks the user to exempt one app from battery optimization;
                // the package: URI names this app.
                action = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
                data = Uri.parse("package:$packageName")
            }
            // The result arrives in onActivityResult with this code, where the exemption state is
            // read again.
            startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION)
        } catch (e: Exception) {
            Logger.log("請求電池優化權限失敗: ${e.message}")
            // If launching the screen throws, the exemption cannot be granted here, so the flow
            // ends through the exit dialog.
            showPermissionDeniedAndExit()
        }
    }

    // 请求精确闹钟权限
    private fun requestScheduleExactAlarm() {
        try {
            val intent = Intent().apply {
                // Unlike the battery request, no package URI is attached.
                action = "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
            }
            startActivityForResult(intent, REQUEST_SCHEDULE_EXACT_ALARM)
        } catch (e: Exception) {
            Logger.log("請求背景執行權限失敗: ${e.message}")
            showPermissionDeniedAndExit()
        }
    }

    /**
     * Uses the label resource when labelRes is set, and the literal label text when it is 0.
     */
    private fun getApplicationName(): String {
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else getString(stringId)
    }

    // 权限拒绝处理
    private fun showPermissionDeniedAndExit() {
        // The only way out of this dialog is its button, which ends the process through
        // finishAppCompletely.
        AlertDialog.Builder(this)
            .setTitle("权限说明")
            .setMessage("应用需要必要权限才能正常运行。\n\n请重新打开应用并允许所需权限。")
            .setPositiveButton("确定") { _, _ ->
                finishAppCompletely()
            }
            .setCancelable(false)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 延迟检查权限结果，给系统时间更新状态
        Handler(Looper.getMainLooper()).postDelayed({
            // resultCode is ignored; after 500 ms the decision comes from reading the permission
            // state again. A granted permission clears currentRequestingPermission and moves to
            // the next check, a refused one ends the app.
            when (requestCode) {
                REQUEST_BATTERY_OPTIMIZATION -> {
                    // Below the check's minimum API level nothing happens, since these requests
                    // are only made at or above it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (pm.isIgnoringBatteryOptimizations(packageName)) {
                            currentRequestingPermission = null
                            checkAndRequestNextPermission()  // 检查下一个权限
                        } else {
                            showPermissionDeniedAndExit()
                        }
                    }
                }
                REQUEST_SCHEDULE_EXACT_ALARM -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val alarmManager = getSystemService(Context.ALARM_SERVICE) as android.app.AlarmManager
                        if (alarmManager.canScheduleExactAlarms()) {
                            currentRequestingPermission = null
                            checkAndRequestNextPermission()  // 检查下一个权限
                        } else {
                            showPermissionDeniedAndExit()
                        }
                    }
                }
            }
        }, 500)
    }

    // 完全结束应用程序
    private fun finishAppCompletely() {
        // Cancels the coroutines, closes this task's activities and kills the process, so nothing
        // keeps running after a refusal or a Back press. The catch kills the process too, so the
        // app ends even if cleanup throws.
        try {
            // 清理所有资源
            loadingJob?.cancel()
            scope.cancel()

            // 结束所有Activity
            finishAffinity()

            // 结束应用进程
            android.os.Process.killProcess(android.os.Process.myPid())

        } catch (e: Exception) {
            Logger.log("結束應用程式時發生錯誤: ${e.message}")
            // 强制结束应用程序
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    // 跳转到主 Activity
    private fun proceedToMainActivity(showErrorPage: Boolean = false) {
        // The isFinishing check makes this run once: the first call starts MainActivity and
        // finishes the splash, and later calls do nothing.
        if (!isFinishing) {
            val intent = Intent(this, MainActivity::class.java)

            // 如果需要显示错误页面，添加标记
            if (showErrorPage) {
                // The extra is added only for the error case; on success the intent carries no
                // extras.
                intent.putExtra("showErrorPage", true)
                Logger.log("📱 設置錯誤頁面標記")
            }

            startActivity(intent)
            // Finishing removes the splash from the back stack, so Back in MainActivity does not
            // return here.
            finish()
        }
    }

    /**
     * Used when onCreate fails; it only finishes this activity, unlike finishAppCompletely, which
     * also kills the process.
     */
    private fun finishApp() {
        if (!isFinishing) {
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super already finishes the activity; this call also cancels the scope and kills the
        // process, so Back during the splash stops any running domain check.
        finishAppCompletely()  // 确保使用完全结束方法
    }

    override fun onDestroy() {
        try {
            loadingJob?.cancel()
            // scope.cancel reaches both the initialization coroutine and the per-domain tasks from
            // scope.async, since all were started in this scope.
            scope.cancel()
        } catch (e: Exception) {
            Logger.log("清理資源時發生錯誤: ${e.message}")
        }
        super.onDestroy()
    }
}
