/*
 * Shows a launch image, makes sure the battery-optimization exemption is granted, then initializes
 * DomainManager, background domain checks and the WebView, picks a working domain and opens
 * MainActivity. Control runs from onCreate to checkPermissionsAndProceed to
 * startInitializationProcess. While a permission is missing, onPause and onResume re-check it and
 * restart that path. The initialization coroutine runs the domain check alongside a 2 s minimum
 * display timer and navigates only after both end. A second dialog chain, driven by
 * currentRequestingPermission and onActivityResult, asks for the battery and exact-alarm
 * permissions in turn and kills the process if either is refused.
 */
package com.fennolio.global_android

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fennolio.global_android.domain.DomainDetectionHelper
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.service.DomainCheckService
import com.fennolio.global_android.util.DomainCheckWorker
import com.fennolio.global_android.util.Logger
import com.fennolio.global_android.util.PermissionManager
import com.fennolio.global_android.web.WebViewManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Finishes itself right after starting MainActivity, so it does not stay on the back stack beneath
 * it.
 */
class SplashActivity : AppCompatActivity() {

    // 啟動圖片顯示控件
    private lateinit var gifImageView: ImageView
    private lateinit var progressText: TextView
    private lateinit var progressBar: ProgressBar
    
    // 權限請求相關變量
    private var isHandlingPermissions = false
    /**
     * Set by onPause while permissions are being handled and read by onResume's delayed check.
     * True means the user left for another screen and came back, so onResume clears the flags and
     * the request can be made again.
     */
    private var waitingForPermissionResult = false
    /**
     * Holds "battery_optimization" or "schedule_exact_alarm" while that dialog or settings screen
     * is open. checkAndRequestNextPermission returns early while it is non-null, and
     * onActivityResult clears it only after the permission is confirmed.
     */
    private var currentRequestingPermission: String? = null
    private var requiredPermissions: List<String>? = null
    
    // 核心初始化
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var loadingJob: Job? = null
    /**
     * isInitializing is true from the start of startInitializationProcess until its coroutine
     * ends, so a call during a run is ignored. initializationStarted is never reset and keeps the
     * onResume and dialog paths from starting a later run.
     */
    private var isInitializing = false
    private var initializationStarted = false
    
    // 進度顯示
    private var currentProgress = 0
    /**
     * Set to the size of the domain list that performDomainCheck is about to test, after any
     * fallback to assets/domains.json.
     */
    private var totalDomains = 0
    private var defaultDomainAvailable = false
    
    companion object {
        /**
         * Request codes passed to startActivityForResult; onActivityResult switches on them to
         * decide which permission to read again.
         */
        private const val REQUEST_BATTERY_OPTIMIZATION = 1001
        private const val REQUEST_SCHEDULE_EXACT_ALARM = 1002
    }

    // 記錄應用啟動時間
    private var startTime: Long = 0
    
    /**
     * setContentView must run before initViews, whose findViewById calls need the inflated layout.
     * An exception from view setup or the first permission check closes the activity through
     * finishApp instead of leaving it on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.activity_splash)
        
        // 記錄啟動時間
        startTime = System.currentTimeMillis()
        
        Logger.log("SplashActivity onCreate")
        
        try {
            initViews()
            
            // 檢查權限後再進入初始化
            checkPermissionsAndProceed()
        } catch (e: Exception) {
            Logger.log("SplashActivity onCreate failed: ${e.message}")
            e.printStackTrace()
            // 如果出現錯誤，確保應用不會黑屏
            finishApp()
        }
    }
    
    /**
     * Uses the first launch image that exists as a drawable: splash_static, then
     * splash_animation_webp, then splash_animation; getIdentifier returns 0 for a missing name.
     * Each load bypasses Glide's disk and memory caches, so the resource is decoded again on every
     * launch. Returning true from onLoadFailed marks the failure as handled and keeps the white
     * background set there. Returning false from onResourceReady lets Glide put the drawable into
     * the view.
     */
    private fun initViews() {
        // 初始化視圖控件
        gifImageView = findViewById(R.id.splashImage)
        progressText = findViewById(R.id.progressText)
        progressBar = findViewById(R.id.progressBar)
        
        // 強制關閉 decorView 的所有陰影
        window.decorView.elevation = 0f
        
        try {
            // 優先檢查是否使用新的靜態啟動圖片
            val staticImageResId = resources.getIdentifier("splash_static", "drawable", packageName)
            
            // 檢查是否有有效的動畫資源
            val webpImageResId = resources.getIdentifier("splash_animation_webp", "drawable", packageName)
            val gifImageResId = resources.getIdentifier("splash_animation", "drawable", packageName)
            
            // 靜態圖片優先，再來是WebP動畫，最後是GIF
            if (staticImageResId != 0) {
                // 使用靜態圖片
                Glide.with(this)
                    .load(staticImageResId)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Logger.log("無法加載啟動靜態圖片: ${e?.message}")
                            // 若加載失敗，使用純色背景
                            gifImageView.setBackgroundColor(android.graphics.Color.WHITE)
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
                    .into(gifImageView)
            } else if (webpImageResId != 0) {
                // 使用 Glide 加載WebP動畫
                Glide.with(this)
                    .load(webpImageResId)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Logger.log("無法加載啟動WebP圖片: ${e?.message}")
                            // 若加載WebP失敗，使用純色背景
                            gifImageView.setBackgroundColor(android.graphics.Color.WHITE)
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
                    .into(gifImageView)
            } else if (gifImageResId != 0) {
                // 使用 Glide 加載GIF圖片
                Glide.with(this)
                    .asGif() // 確保以GIF格式加載
                    .load(gifImageResId)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .listener(object : RequestListener<GifDrawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            Logger.log("無法加載啟動動畫: ${e?.message}")
                            // 若加載GIF失敗，使用純色背景
                            gifImageView.setBackgroundColor(android.graphics.Color.WHITE)
                            return true
                        }

                        override fun onResourceReady(
                            resource: GifDrawable?,
                            model: Any?,
                            target: Target<GifDrawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            return false
                        }
                    })
                    .into(gifImageView)
            } else {
                // 沒有可用的啟動圖片，使用純色背景
                gifImageView.setBackgroundColor(android.graphics.Color.WHITE)
            }
        } catch (e: Exception) {
            Logger.log("啟動圖片載入失敗: ${e.message}")
            gifImageView.setBackgroundColor(android.graphics.Color.WHITE)
        }
    }
    
    
    /**
     * 更新進度顯示
     */
    private fun updateProgress(stage: String, percentage: Int = -1, detail: String? = null) {
        // Only percentage is used; stage and detail are ignored. runOnUiThread lets callers on any
        // thread use it. A negative value, including the default -1, shows 0%, and larger values
        // are not capped here.
        runOnUiThread {
            val safePercentage = if (percentage < 0) 0 else percentage
            
            // 更新進度條和百分比文字
            progressBar.progress = safePercentage
            progressText.text = "${safePercentage}%"
            
            // 只顯示百分比，不顯示進度詳情
            
            Logger.log("📊 進度更新: $safePercentage%")
        }
    }
    
    
    /**
     * 計算當前進度百分比
     */
    private fun calculateProgress(stage: String, current: Int, total: Int): Int {
        return when (stage) {
            "初始化" -> 5
            "權限檢查" -> 10
            "HTTP檢查" -> {
                // 範圍 15% 到 65%
                15 + (current * 50 / maxOf(total, 1))
            }
            "WebView預檢" -> {
                // 範圍 65% 到 90%
                65 + (current * 25 / maxOf(total, 1))
            }
            "完成" -> 100
            else -> 0
        }
    }
    
    /**
     * 第一步：檢查權限
     */
    private fun checkPermissionsAndProceed() {
        // isHandlingPermissions is set here and not cleared on success, so onResume's delayed
        // check also fires after onCreate. That check calls startInitializationProcess a second
        // time, and the isInitializing guard turns the call away while the first run is still
        // active.
        if (!isHandlingPermissions) {
            isHandlingPermissions = true
            
            // 顯示當前權限狀態
            val permStatus = PermissionManager.getInstance().getPermissionStatus(this)
            Logger.log("當前權限狀態: $permStatus")
            
            // 檢查並請求權限
            val allGranted = PermissionManager.getInstance().checkAndRequestPermissions(this)
            
            // With a permission missing, the flow continues later from onResume's delayed re-check
            // rather than from here.
            if (!allGranted) {
                // PermissionManager會自動處理權限請求和對話框
                Logger.log("等待權限授予")
                return
            }
            
            // 所有權限都已授予，直接開始初始化流程
            startInitializationProcess()
        }
    }
    
    /**
     * 檢查電池優化豁免與精確鬧鐘權限
     */
    private fun checkAllPermissions(): Boolean {
        // 1. 檢查電池優化豁免（Android 6.0+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                return false
            }
        }
        
        // 2. 檢查精確鬧鐘權限（Android 12+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                return false
            }
        }

        return true
    }
    
    /**
     * 重寫 onResume 檢查權限狀態
     */
    override fun onResume() {
        // The 500 ms post runs on the main looper, so the flags it touches change on the main
        // thread. If the exemption is still missing and no pause was seen, isHandlingPermissions
        // stays true and checkPermissionsAndProceed returns at once. Nothing is asked again until
        // the next pause and resume.
        super.onResume()
        
        // 如果正在處理權限，延遲檢查避免密集檢查
        if (isHandlingPermissions) {
            // 延遲500ms再檢查，避免權限狀態更新延遲問題
            Handler(Looper.getMainLooper()).postDelayed({
                // 再次檢查電池優化權限的實際狀態
                val batteryGranted = PermissionManager.getInstance().isBatteryOptimizationDisabled(this)
                
                // Only the battery exemption is tested here. On success, initializationStarted
                // lets this path start initialization at most once per activity instance.
                if (batteryGranted) {
                    isHandlingPermissions = false
                    if (!initializationStarted) {
                        initializationStarted = true
                        startInitializationProcess()
                    }
                } else {
                    // 權限尚未授予，重新檢查並請求
                    // Back from the settings screen, the earlier request is over, so the flag is
                    // cleared and the check asks again.
                    if (waitingForPermissionResult) {
                        waitingForPermissionResult = false
                        isHandlingPermissions = false
                    }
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
     * 進入正常初始化流程
     */
    private fun proceedWithInitialization() {
        // 權限已授予，開始核心初始化流程
        if (!initializationStarted) {
            initializationStarted = true
            startInitializationProcess()
        }
    }
    
    /**
     * 啟動初始化流程
     */
    private fun startInitializationProcess() {
        // DomainManager.initialize runs before the services, the worker and performDomainCheck use
        // DomainManager. A false from initializeWebView is thrown as an exception, so the catch
        // opens MainActivity with the error page.
        if (isInitializing) {
            Logger.log("初始化已在進行中")
            return
        }
        
        isInitializing = true
        
        updateProgress("初始化", 5)
        
        // scope runs on Dispatchers.Main, so the view updates inside need no thread switch, and
        // the two async children below interleave by suspending.
        scope.launch {
            try {
                Logger.log("開始初始化流程")
                
                // 確保 DomainManager 初始化
                updateProgress("初始化", 10)
                DomainManager.initialize(applicationContext)
                Logger.log("DomainManager 初始化完成")
                // 背景檢查：前台服務每 5 分鐘、WorkManager 每 15 分鐘
                DomainCheckService.startService(this@SplashActivity)
                DomainCheckWorker.schedule(applicationContext)
                updateProgress("初始化", 15)
                
                // 初始化WebView
                val webViewManager = WebViewManager.getInstance()
                if (!webViewManager.initializeWebView(applicationContext)) {
                    throw Exception("WebView 初始化失敗")
                }
                Logger.log("WebView 初始化完成")
                
                // 並行處理域名檢測與最短顯示時間
                Logger.log("開始並行處理域名檢測和動畫時間")
                updateProgress("檢測", 20)
                // Both children start together, so the splash lasts as long as the slower one. A
                // 700 ms domain check still shows the screen for 2000 ms, while a 5000 ms check
                // shows it for about 5000 ms.
                val domainCheckDeferred = async { 
                    performDomainCheck() 
                }
                val minTimeDeferred = async { 
                    // 保證啟動畫面的最短顯示時間
                    val animationDuration = 2000L
                    delay(animationDuration)
                }
                
                // 等待域名檢測完成
                val hasAvailableDomain = domainCheckDeferred.await()
                minTimeDeferred.await()
                
                // 根據域名檢測結果決定跳轉
                if (hasAvailableDomain) {
                    Logger.log("✅ 檢測到可用域名，準備進入主頁面")
                    updateProgress("完成", 100)
                    proceedToMainActivity(false) // 不顯示錯誤頁面
                } else {
                    Logger.log("❌ 未檢測到可用域名，準備進入錯誤頁面")
                    updateProgress("失敗", 100)
                    proceedToMainActivity(true) // 顯示錯誤頁面
                }
            } catch (e: Exception) {
                // Cancelled by onDestroy (e.g. a rotation): this instance is gone and opens nothing.
                if (e is CancellationException) throw e
                Logger.log("初始化過程發生錯誤: ${e.message}")
                updateProgress("錯誤", 100)
                proceedToMainActivity(true) // 出錯時顯示錯誤頁面
            } finally {
                // Reset in finally so a finished, failed or cancelled run no longer blocks a later
                // call.
                isInitializing = false
            }
        }
    }
    
    /**
     * 執行域名檢測（包含本地檔案作為後備）
     */
    private suspend fun performDomainCheck(): Boolean {
        // Returns true only when DomainDetectionHelper reports a best domain, after switching
        // DomainManager to it. An empty list from both sources, a missing best domain or any
        // exception gives false, which the caller turns into the error page.
        try {
            Logger.log("🔍 開始執行域名檢測")
            
            updateProgress("檢測", 25)
            
            // 使用DomainManager中的域名列表
            val domainManager = DomainManager.getInstance()
            
            // 冷啟動時清除全部域名快取，重新驗證
            val startupHealthChecker = domainManager.healthChecker
            // Because the cache is cleared first, the hasValidCache test below only picks a log
            // line, and detection starts from an empty health cache.
            startupHealthChecker.clearAllCache()
            
            Logger.log("冷啟動：已清除全部域名快取，將重新驗證")
            
            // 記錄當前快取狀態（僅供參考，不會使用到）
            if (startupHealthChecker.hasValidCache()) {
                Logger.log("⚠️ 有緩存但無可用域名，繼續檢測")
            } else {
                Logger.log("📋 無有效緩存，開始全面檢測")
            }
            
            updateProgress("檢測", 30)
            
            // Domains come from DomainManager first. assets/domains.json is read only when that
            // list is empty, and an empty result from the file ends the check with false.
            var domains = domainManager.getDomains()
            
            // 如果DomainManager的域名列表為空，使用本地域名列表
            if (domains.isEmpty()) {
                Logger.log("域名列表為空，使用本地域名列表")
                try {
                    domains = loadLocalDomains()
                    if (domains.isEmpty()) {
                        Logger.log("⚠️ 本地域名列表也為空")
                        return false
                    }
                    Logger.log("✅ 成功載入本地域名列表: ${domains.size} 個域名")
                } catch (e: Exception) {
                    Logger.log("❌ 載入本地域名列表失敗: ${e.message}")
                    return false
                }
            }
            
            totalDomains = domains.size
            updateProgress("檢測", 35)
            
            // 使用與切換線路完全相同的統一域名檢測邏輯
            Logger.log("🔍 開始統一域名檢測：使用與切換線路相同的檢測邏輯")
            
            // The callback maps the helper's current/total progress onto 35–90% with integer
            // division. For example, 3 of 10 domains gives 35 + 165 / 10 = 51. maxOf(total, 1)
            // keeps a total of 0 from dividing by zero and yields 35.
            val result = DomainDetectionHelper.findAvailableDomainWithStats(
                this,
                domains,
                { current: Int, total: Int ->
                    // 更新進度 - 範圍 35% 到 90%
                    val progress = 35 + (current * 55 / maxOf(total, 1))
                    runOnUiThread {
                        updateProgress("檢測", progress, "檢測進度: $current/$total")
                    }
                },
                { message: String ->
                    // 記錄檢測日誌
                    Logger.log(message)
                }
            )
            
            // 檢查檢測結果
            val availableDomain = result.bestDomain
            // The chosen domain is made current before background monitoring starts; the rest of
            // this branch only logs.
            if (availableDomain != null) {
                Logger.log("✅ 統一檢測成功找到域名: $availableDomain")
                updateProgress("檢測", 90)
                
                // 使用找到的域名
                domainManager.switchToDomain(availableDomain)
                
                // 顯示詳細統計信息
                Logger.log("📊 Splash統一檢測完成統計：")
                Logger.log("   總域名: ${result.totalDomains}")
                Logger.log("   正常域名: ${result.normalDomains}")
                Logger.log("   劫持域名: ${result.hijackedDomains}")
                Logger.log("   屏蔽域名: ${result.blockedDomains}")
                // Share of blocked plus hijacked domains, rounded down: 2 blocked and 1 hijacked
                // out of 10 logs 30%.
                Logger.log("   屏蔽率: ${(result.blockedDomains + result.hijackedDomains) * 100 / result.totalDomains}%")
                Logger.log("   執行時間: ${result.executionTime}ms")
                
                // 輸出詳細的緩存狀態報告
                Logger.log("📊 Splash階段域名檢測完成，緩存狀態報告：")
                Logger.log("=".repeat(50))
                val cacheStatus = domainManager.healthChecker.getCacheStatus()
                cacheStatus.forEach { (domain, status) ->
                    Logger.log("🔍 $domain: $status")
                }
                Logger.log("=".repeat(50))
                
                // 記錄最佳有效域名
                val bestDomain = domainManager.healthChecker.getBestValidDomain()
                Logger.log("✅ 最佳有效域名: ${bestDomain ?: "無"}")
                
                // 統一檢測成功後開始背景監控
                domainManager.startBackgroundMonitoring()
                return true
            } else {
                Logger.log("❌ 統一檢測未找到可用域名")
                Logger.log("📊 最終統計: 總${result.totalDomains}個域名，正常${result.normalDomains}個，劫持${result.hijackedDomains}個，屏蔽${result.blockedDomains}個")
                // 即使檢測失敗也開始背景監控
                domainManager.startBackgroundMonitoring()
                return false
            }
        } catch (e: Exception) {
            Logger.log("❌ 域名檢測過程異常: ${e.message}")
            return false
        }
    }
    
    
    /**
     * 檢查所有初始化是否完成
     */
    private fun isAllInitialized(): Boolean {
        return try {
            val domainManagerReady = DomainManager.isInitialized()
            val webViewReady = WebViewManager.getInstance().checkIsInitialized()
            
            domainManagerReady && webViewReady
        } catch (e: Exception) {
            Logger.log("檢查初始化狀態失敗: ${e.message}")
            false
        }
    }
    
    /**
     * 檢查所有權限，按順序請求
     */
    private fun checkAndRequestNextPermission() {
        // 如果當前已有請求在進行中，等待其完成
        if (currentRequestingPermission != null) {
            return
        }
        
        // 檢查電池優化免除
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                currentRequestingPermission = "battery_optimization"
                showPermissionRequest("battery_optimization")
                return
            }
        }
        
        // 檢查精確鬧鐘權限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (!alarmManager.canScheduleExactAlarms()) {
                currentRequestingPermission = "schedule_exact_alarm"
                showPermissionRequest("schedule_exact_alarm")
                return
            }
        }
        
        // 所有權限都已授予，開始初始化流程
        if (!initializationStarted) {
            initializationStarted = true
            startInitializationProcess()
        }
    }
    
    /**
     * 獲取權限對應的消息文字
     */
    private fun getPermissionMessage(permissionType: String): String {
        // Any type other than the two known ones falls back to the default message string.
        return when (permissionType) {
            "battery_optimization" -> getString(R.string.battery_permission_message)
            "schedule_exact_alarm" -> getString(R.string.background_permission_message)
            else -> getString(R.string.default_permission_message)
        }
    }
    
    /**
     * 顯示權限請求對話框
     */
    private fun showPermissionRequest(permissionType: String) {
        // Not cancelable, so the user must choose. Allow opens the matching system screen, whose
        // outcome is read in onActivityResult; Deny leads straight to the exit dialog.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_request_title))
            .setMessage(getPermissionMessage(permissionType))
            .setPositiveButton(getString(R.string.allow)) { _: DialogInterface, _: Int ->
                // 用戶點擊允許，發起系統權限請求
                when (permissionType) {
                    "battery_optimization" -> requestBatteryOptimization()
                    "schedule_exact_alarm" -> requestScheduleExactAlarm()
                }
            }
            .setNegativeButton(getString(R.string.deny)) { _: DialogInterface, _: Int ->
                // 用戶拒絕，直接退出應用
                showPermissionDeniedAndExit()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * 請求電池優化權限
     */
    private fun requestBatteryOptimization() {
        // The package: URI names this app as the target of the request. If no activity handles the
        // intent, startActivityForResult throws and the app exits through the denial dialog.
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:$packageName")
            }
            startActivityForResult(intent, REQUEST_BATTERY_OPTIMIZATION)
        } catch (e: Exception) {
            Logger.log("請求電池優化權限失敗: ${e.message}")
            showPermissionDeniedAndExit()
        }
    }
    
    /**
     * 請求精確鬧鐘權限
     */
    private fun requestScheduleExactAlarm() {
        // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists from API 31 on, matching the Android 12 check
        // in checkAndRequestNextPermission that leads here.
        try {
            val intent = Intent().apply {
                action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            }
            startActivityForResult(intent, REQUEST_SCHEDULE_EXACT_ALARM)
        } catch (e: Exception) {
            Logger.log("請求背景執行權限失敗: ${e.message}")
            showPermissionDeniedAndExit()
        }
    }
    
    /**
     * 獲取應用名稱
     */
    private fun getApplicationName(): String {
        val applicationInfo = this.applicationInfo
        val stringId = applicationInfo.labelRes
        return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else getString(stringId)
    }
    
    /**
     * 顯示權限拒絕並退出應用
     */
    private fun showPermissionDeniedAndExit() {
        // The dialog's only button ends every activity and kills the process; there is no way back
        // to the splash flow.
        AlertDialog.Builder(this)
            .setTitle("权限说明")
            .setMessage("应用需要必要权限才能正常运行。\n\n请重新打开应用并允许所需权限。")
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                finishAppCompletely()
            }
            .show()
    }
    
    /**
     * 處理 onActivityResult
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is ignored; the permission is read from the system instead. A grant clears
        // currentRequestingPermission and moves to the next permission, and a refusal shows the
        // exit dialog. Below the permission's minimum API level the branch does nothing.
        super.onActivityResult(requestCode, resultCode, data)
        
        // 延遲檢查權限狀態
        Handler(Looper.getMainLooper()).postDelayed({
            when (requestCode) {
                REQUEST_BATTERY_OPTIMIZATION -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                        if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                            currentRequestingPermission = null
                            checkAndRequestNextPermission()
                        } else {
                            showPermissionDeniedAndExit()
                        }
                    }
                }
                
                REQUEST_SCHEDULE_EXACT_ALARM -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        if (alarmManager.canScheduleExactAlarms()) {
                            currentRequestingPermission = null
                            checkAndRequestNextPermission()
                        } else {
                            showPermissionDeniedAndExit()
                        }
                    }
                }
            }
        }, 500) // 延遲500ms再檢查，確保系統設置生效
    }
    
    /**
     * 完全結束應用程式
     */
    private fun finishAppCompletely() {
        // Coroutines are cancelled first so the initialization run stops before the activities
        // finish. killProcess is also called in the catch, so the process ends even if cleanup
        // throws.
        try {
            // 取消所有協程任務
            loadingJob?.cancel()
            scope.cancel()
            
            // 完全結束所有Activity
            finishAffinity()
            
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (e: Exception) {
            Logger.log("結束應用程式時發生錯誤: ${e.message}")
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
    
    /**
     * 進入主活動
     * @param showErrorPage 是否顯示錯誤頁面
     */
    private fun proceedToMainActivity(showErrorPage: Boolean = false) {
        // The isFinishing check makes a call a no-op once this activity is already closing. The
        // extra is added only when true, so on the normal path MainActivity receives no
        // showErrorPage key at all.
        if (!isFinishing) {
            val intent = Intent(this, MainActivity::class.java)
            if (showErrorPage) {
                intent.putExtra("showErrorPage", true)
                Logger.log("📱 設置錯誤頁面標記")
            }
            startActivity(intent)
            finish()
        }
    }
    
    /**
     * Unlike finishAppCompletely, this closes only the splash and leaves the process running.
     */
    private fun finishApp() {
        if (!isFinishing) {
            finish()
        }
    }
    
    /**
     * After the default back handling, the whole process is ended, not just this screen.
     */
    override fun onBackPressed() {
        // 返回鍵直接結束應用
        super.onBackPressed()
        finishAppCompletely()
    }
    
    /**
     * 從本地assets文件讀取域名列表作為後備
     */
    private fun loadLocalDomains(): List<String> {
        try {
            val jsonString = assets.open("domains.json").use { inputStream ->
                BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                    reader.readText()
                }
            }
            
            val jsonObject = JSONObject(jsonString)
            val domainsArray = jsonObject.optJSONArray("domains")
            
            return if (domainsArray != null && domainsArray.length() > 0) {
                (0 until domainsArray.length()).map { i ->
                    val domain = domainsArray.getString(i)
                    // 確保域名有https前綴
                    if (!domain.startsWith("http")) {
                        "https://$domain"
                    } else {
                        domain
                    }
                }
            } else {
                Logger.log("⚠️ domains.json中沒有域名列表")
                emptyList()
            }
        } catch (e: Exception) {
            Logger.log("❌ 讀取domains.json失敗: ${e.message}")
            return emptyList()
        }
    }
    
    
    /**
     * Cancelling the scope stops the initialization coroutine, the 2 s timer and the domain check
     * together. super.onDestroy runs last, even if cancelling throws.
     */
    override fun onDestroy() {
        try {
            // 取消所有協程任務
            loadingJob?.cancel()
            scope.cancel()
        } catch (e: Exception) {
            Logger.log("清理資源時發生錯誤: ${e.message}")
        }
        super.onDestroy()
    }
    
}
