/*
 * Hosts a shared web view in a container view and connects it to activity lifecycle, back
 * navigation, loading progress, file picking and external links. A floating button switches lines
 * by hand: a tap moves to the next domain from DomainManager and a long press opens the log
 * screen. Holding both volume keys for a second forces a domain switch. The listener handed to
 * VolumeKeyHandler opens a dialog that toggles the saved AppVersion and then restarts the process.
 * The activity exposes public helpers, presumably for WebViewManager, that post progress-bar and
 * toast changes onto the UI thread.
 */
package com.fennolio.global_android.stable

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fennolio.global_android.R
import com.fennolio.global_android.launcher.AppVersion
import com.fennolio.global_android.launcher.VersionSelector
import com.fennolio.global_android.stable.domain.DomainManager
import com.fennolio.global_android.stable.support.SupportInitializer
import com.fennolio.global_android.stable.web.WebViewManager
import com.fennolio.global_android.ui.LogActivity
import com.fennolio.global_android.util.Logger
import com.fennolio.global_android.util.VolumeKeyHandler
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Main screen; setup in onCreate must attach webViewManager before any helper that reaches the
 * page runs.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webViewContainer: ViewGroup
    private var volumeKeyHandler: VolumeKeyHandler? = null
    private var progressBar: ProgressBar? = null
    /**
     * Holds the pending file-upload callback from handleFileChooser or setFileUploadCallback until
     * onActivityResult delivers a result and clears it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Shared instance from getInstance, so the web view it manages is not owned by this activity;
     * onDestroy detaches it and calls cleanup.
     */
    private val webViewManager = WebViewManager.getInstance()
    
    // 音量鍵同時長按觸發邏輯
    private var volumeUpPressed = false
    private var volumeDownPressed = false
    /**
     * Zero means no one-second timer is pending; any other value is when both volume keys were
     * first seen held together.
     */
    private var pressStartTime = 0L
    private val triggerDuration = 1000L // 1秒
    /**
     * Runs on the main looper so delayed volume checks and forced switches touch views on the UI
     * thread; onDestroy clears its queue.
     */
    private val handler = Handler(Looper.getMainLooper())
    
    // 伴隨對象
    companion object {
        // Matched in onActivityResult so only results from startFileChooser reach
        // fileUploadCallback.
        private const val FILE_CHOOSER_REQUEST_CODE = 1001
    }
    
    // 使用 OnBackPressedCallback 處理返回鍵
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        // Enabled from creation (the true argument), so every back press comes here: it steps back
        // in page history first and closes the activity only when there is none.
        override fun handleOnBackPressed() {
            if (webViewManager.canGoBack()) {
                webViewManager.goBack()
            } else {
                finish()
            }
        }
    }
    
    /**
     * If web view initialisation fails, the method returns early and skips attaching, the volume
     * handler and the support service. volumeKeyHandler then stays null, and its ?. calls do
     * nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 註冊返回鍵處理
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        // 添加 WebViewManager 作為生命週期觀察者
        lifecycle.addObserver(webViewManager)

        // 初始化視圖
        initViews()

        // WebView 尚未初始化時重新初始化
        if (!webViewManager.checkIsInitialized()) {
            Logger.log("WebView 尚未初始化，重新初始化")
            // Uses applicationContext so the shared web view does not hold on to this activity
            // when it is initialised.
            if (!webViewManager.initializeWebView(applicationContext)) {
                Logger.log("WebView 初始化失敗")
                return
            }
        }

        // 將 WebView 附加到當前 Activity
        webViewManager.attachToActivity(this, webViewContainer)

        // 檢查是否需要顯示錯誤頁面
        if (intent.getBooleanExtra("showErrorPage", false)) {
            // The launching intent can ask for the error page directly, for example when no line
            // is available before the activity opens.
            webViewManager.showErrorPage(true, "当前无可用线路，请稍后再试")
        }

        // 初始化音量鍵處理器
        initVolumeKeyHandler()

        // 初始化客服服務
        initSupportService()
    }

    /**
     * findViewById must run before setupWebViewContainer, which uses the lateinit
     * webViewContainer.
     */
    private fun initViews() {
        webViewContainer = findViewById(R.id.webViewContainer)
        progressBar = findViewById(R.id.progressBar)

        setupFab()

        // WebView 容器事件處理
        setupWebViewContainer()
    }

    private fun setupFab() {
        // 日誌按鈕設置
        findViewById<FloatingActionButton>(R.id.logButton).apply {
            // Returning true consumes the long press, so the tap handler below does not also fire.
            setOnLongClickListener {
                startActivity(Intent(this@MainActivity, LogActivity::class.java))
                true
            }

            // 點擊切換到下一個域名
            setOnClickListener {
                // Taps before DomainManager is initialised only show a toast and never call
                // getInstance.
                if (DomainManager.isInitialized()) {
                    try {
                        val domainManager = DomainManager.getInstance()
                        val currentDomain = domainManager.getCurrentDomain()
                        
                        // 直接獲取下一個域名
                        val nextDomain = currentDomain?.let { current ->
                            // 由 DomainManager 取得下一個域名
                            domainManager.getNextDomain(current)
                        } ?: domainManager.getDomains().firstOrNull()
                        
                        if (nextDomain != null) {
                            Logger.log("手動切換到下一個域名: $nextDomain")
                            Toast.makeText(this@MainActivity, "正在切换线路...", Toast.LENGTH_SHORT).show()
                            
                            // 通知 DomainManager 切換域名
                            domainManager.switchToDomain(nextDomain)
                            
                            // 直接加載新域名
                            webViewManager.loadUrl(nextDomain)
                        } else {
                            Toast.makeText(this@MainActivity, "暂无其他可用线路", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Logger.log("切換域名失敗: ${e.message}")
                        Toast.makeText(this@MainActivity, "切换失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(this@MainActivity, "系统未就绪，请稍后重试", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun setupWebViewContainer() {
        webViewContainer.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                Logger.log("WebView 容器被觸摸")
            }
            // Returning false leaves the touch unconsumed, so normal touch handling continues; the
            // listener only logs presses.
            false
        }
    }

    /**
     * Every key first goes to volumeKeyHandler. Volume keys are then always consumed here, so the
     * system volume does not change. Back is consumed only when page history can go back.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 音量鍵雙擊處理
        volumeKeyHandler?.handleKeyDown(keyCode, event)

        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (webViewManager.canGoBack()) {
                    webViewManager.goBack()
                    return true
                }
                // 如果無法返回，讓系統處理（退出應用）
            }
            // 音量鍵同時長按觸發
            KeyEvent.KEYCODE_VOLUME_UP -> {
                // Holding a key repeats onKeyDown, so these flags stay true while held and
                // checkVolumeTrigger runs again on each repeat.
                volumeUpPressed = true
                checkVolumeTrigger()
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                volumeDownPressed = true
                checkVolumeTrigger()
                return true
            }
        }
        
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Clearing the flag on release makes the pending timer in checkVolumeTrigger see one key up
     * and skip the switch.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // 音量鍵雙擊處理
        volumeKeyHandler?.handleKeyUp(keyCode, event)

        // 不攔截其他按鍵事件，讓系統正常處理
        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                volumeUpPressed = false
                true // 只消費按鍵事件，不做其他操作
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                volumeDownPressed = false
                true // 只消費按鍵事件，不做其他操作
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }
    
    /**
     * Example: volume up at 0 ms, volume down at 200 ms. A timer is posted at 200 ms and fires at
     * 1200 ms. It switches only if both flags are still true, then resets pressStartTime. Repeated
     * key-downs while held see a non-zero start time and post no second timer.
     */
    private fun checkVolumeTrigger() {
        if (volumeUpPressed && volumeDownPressed) {
            if (pressStartTime == 0L) {
                pressStartTime = System.currentTimeMillis()
                
                // 1秒後執行強制切換
                handler.postDelayed({
                    if (volumeUpPressed && volumeDownPressed) {
                        forceSwitchDomain()
                    }
                    pressStartTime = 0L
                }, triggerDuration)
            }
        } else {
            // Only one key is down, so any start time is cleared. The timer already posted still
            // checks both flags itself.
            pressStartTime = 0L
        }
    }
    
    private fun forceSwitchDomain() {
        // Posted again to the main handler, so the Toast and loadUrl run on the UI thread.
        // Exceptions are logged, not shown.
        handler.post {
            try {
                if (DomainManager.isInitialized()) {
                    val domainManager = DomainManager.getInstance()
                    val nextDomain = domainManager.switchToNextDomainBlocking()
                    
                    // A null domain means no switch happened, and nothing is shown or loaded.
                    if (nextDomain != null) {
                        Toast.makeText(this@MainActivity, "正在切换线路...", Toast.LENGTH_SHORT).show()
                        webViewManager.loadUrl(nextDomain)
                        Logger.log("手动触发切换到新域名: $nextDomain")
                    }
                }
            } catch (e: Exception) {
                Logger.log("强制切换域名失败: ${e.message}")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the resume to webViewManager in addition to its lifecycle-observer
        // registration.
        webViewManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        webViewManager.onPause()
    }

    private fun initVolumeKeyHandler() {
        // The listener runs showVersionSwitchDialog, which asks before changing anything.
        volumeKeyHandler = VolumeKeyHandler().apply {
            setOnDoubleClickListener {
                showVersionSwitchDialog()
            }
        }
    }

    private fun initSupportService() {
        // Failures here are logged and swallowed, so the screen still opens without support.
        try {
            Logger.log("開始初始化客服服務")
            SupportInitializer.getInstance(this).apply {
                initialize()
                scheduleRefresh(6L)
            }
            Logger.log("客服服務初始化完成")
        } catch (e: Exception) {
            Logger.log("初始化客服服務失敗: ${e.message}")
        }
    }

    private fun showVersionSwitchDialog() {
        try {
            val currentVersion = VersionSelector.getSelectedVersion(this)
            // The dialog text and log line both follow from this flag, so the prompt always offers
            // the opposite of the saved state.
            val isCurrentlyEnhanced = currentVersion == AppVersion.ENHANCED
            
            val message = if (isCurrentlyEnhanced) {
                "是否关闭防劫持检测？"
            } else {
                "是否启用防劫持检测？"
            }
            
            val logMessage = if (isCurrentlyEnhanced) {
                "用户选择：关闭防劫持"
            } else {
                "用户选择：启用防劫持"
            }
            
            AlertDialog.Builder(this)
                .setTitle("防劫持设置")
                .setMessage(message)
                .setPositiveButton("确认") { _, _ ->
                    Logger.log("👤 $logMessage")
                    // switchVersion reads the saved version again and does not reuse the value
                    // captured when the dialog opened.
                    switchVersion()
                }
                .setNegativeButton("取消", null)
                .setCancelable(true)
                .show()
        } catch (e: Exception) {
            Logger.log("显示防劫持设置对话框失败: ${e.message}")
            Toast.makeText(this, "防劫持设置功能暂时不可用", Toast.LENGTH_SHORT).show()
        }
    }
    
    private fun switchVersion() {
        try {
            val currentVersion = VersionSelector.getSelectedVersion(this)
            // Any version other than ENHANCED becomes ENHANCED, and ENHANCED becomes STABLE.
            val newVersion = if (currentVersion == AppVersion.ENHANCED) {
                AppVersion.STABLE
            } else {
                AppVersion.ENHANCED
            }
            
            // 保存選中的版本設置
            VersionSelector.saveSelectedVersion(this, newVersion)
            
            val switchMessage = if (currentVersion == AppVersion.ENHANCED) {
                "正在关闭防劫持..."
            } else {
                "正在启用防劫持..."
            }
            
            Toast.makeText(this, switchMessage, Toast.LENGTH_SHORT).show()
            
            // 重啟應用
            Handler(Looper.getMainLooper()).postDelayed({
                restartApplication()
            }, 1000)
            
        } catch (e: Exception) {
            Logger.log("防劫持设置切换失败: ${e.message}")
            Toast.makeText(this, "防劫持设置切换失败，请重试", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * The new task flags clear the current stack before relaunch, and killProcess ends this
     * process so the saved version is read fresh at start. If there is no launch intent, nothing
     * happens.
     */
    private fun restartApplication() {
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
                
                // 強制結束當前進程以確保完全重啟
                android.os.Process.killProcess(android.os.Process.myPid())
            }
            
        } catch (e: Exception) {
            Logger.log("应用重启失败: ${e.message}")
            Toast.makeText(this, "重启失败，请手动重启应用以完成设置", Toast.LENGTH_LONG).show()
        }
    }

    // 加載狀態管理
    fun showLoading() {
        // Posted through runOnUiThread, so these helpers may be called from any thread.
        runOnUiThread {
            progressBar?.visibility = View.VISIBLE
        }
    }

    fun hideLoading() {
        runOnUiThread {
            progressBar?.visibility = View.GONE
        }
    }

    // 文件選擇結果處理
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // A cancelled pick, or a result with no single data URI, sends null to the callback,
            // so a waiting upload is not left open.
            val result = if (resultCode == Activity.RESULT_OK && data != null) {
                data.data?.let { arrayOf(it) }
            } else {
                null
            }
            fileUploadCallback?.onReceiveValue(result)
            // Cleared after one delivery so the same callback is never invoked twice.
            fileUploadCallback = null
        }
    }

    // 設置文件上傳回調
    fun setFileUploadCallback(callback: ValueCallback<Array<Uri>>?) {
        fileUploadCallback = callback
    }

    // 更新加載進度
    fun updateLoadingProgress(progress: Int) {
        runOnUiThread {
            // Example: 40 shows the bar at 40. 100 hides it and still sets progress to 100.
            progressBar?.visibility = if (progress == 100) View.GONE else View.VISIBLE
            progressBar?.progress = progress
        }
    }

    // 文件選擇處理
    fun handleFileChooser(callback: ValueCallback<Array<Uri>>) {
        fileUploadCallback = callback
        startFileChooser()
    }

    // 啟動文件選擇器
    fun startFileChooser() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"  // 允許選擇所有類型的文件
            startActivityForResult(
                Intent.createChooser(intent, "選擇文件"),
                FILE_CHOOSER_REQUEST_CODE
            )
        } catch (e: ActivityNotFoundException) {
            Logger.log("無法啟動文件選擇器: ${e.message}")
            Toast.makeText(this, "无法打开文件选择器", Toast.LENGTH_SHORT).show()
        }
    }

    // 啟動外部操作
    fun startExternalAction(url: String) {
        try {
            // Any failure, including a URL with no handler app, is logged and shown as a toast
            // instead of crashing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            Logger.log("啟動外部操作失敗: ${e.message}")
            Toast.makeText(this, "无法打开外部应用", Toast.LENGTH_SHORT).show()
        }
    }

    // 顯示錯誤訊息
    fun showError(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        // 移除生命週期觀察者
        lifecycle.removeObserver(webViewManager)
        webViewManager.cleanup()
        // 移除所有待處理的延遲任務
        handler.removeCallbacksAndMessages(null)
        volumeKeyHandler?.cleanup()
        super.onDestroy()
    }
}
