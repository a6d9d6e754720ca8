/*
 * Hosts a shared WebView, taken from the WebViewManager singleton, inside this screen's layout,
 * and routes back navigation, lifecycle events, load progress, image uploads and external links
 * between the page and Android. onCreate looks up the views, starts the debug domain badge,
 * registers the manager as a lifecycle observer, initializes the WebView if needed and then
 * attaches it to the container. Holding both volume keys asks DomainManager for the next domain
 * and loads it. The listener registered with VolumeKeyHandler opens a dialog that flips the saved
 * AppVersion between ENHANCED and STABLE and then restarts the process. All delayed work runs on
 * one main-thread Handler, and onDestroy clears that Handler.
 */
package com.fennolio.global_android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.fennolio.global_android.domain.DomainManager;
import com.fennolio.global_android.launcher.AppVersion;
import com.fennolio.global_android.launcher.VersionSelector;
import com.fennolio.global_android.ui.LogActivity;
import com.fennolio.global_android.util.Logger;
import com.fennolio.global_android.util.VolumeKeyHandler;
import com.fennolio.global_android.web.WebViewManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * 主Activity类 - 应用程序的入口点和容器
 * 
 * 功能：
 * 1. WebView容器管理
 * 2. 用户交互处理
 * 3. 加载状态显示
 * 4. 防劫持功能切换
 * 5. 文件上传支持（图片选择器）
 * 
 * 作为应用中心，协调各个组件的工作
 */
public class MainActivity extends AppCompatActivity {
    /**
     * One shared instance receives the attach, resume, pause and cleanup calls, so every call made
     * here acts on the same WebView.
     */
    private final WebViewManager webViewManager = WebViewManager.Companion.getInstance();
    private ViewGroup webViewContainer;
    private ProgressBar progressBar;
    private FloatingActionButton logButton;
    private TextView domainBadge;
    /**
     * Host that was last highlighted on the badge; later hosts are compared with it
     * case-insensitively so the highlight fires only when the host changes.
     */
    private String lastShownWebHost;
    private Runnable domainBadgeUpdater;
    private static final long DOMAIN_BADGE_REFRESH_MS = 500L;
    private static final long DOMAIN_BADGE_HIGHLIGHT_MS = 2_000L;
    /**
     * Kept as a field so this exact Runnable can be removed before it is posted again, which
     * restarts the highlight timer instead of stacking several resets.
     */
    private final Runnable domainBadgeResetBg = () -> {
        if (domainBadge != null) {
            domainBadge.setBackgroundResource(R.drawable.bg_domain_badge);
        }
    };
    /**
     * The WebView upload callback still waiting for an answer; at most one is held, and each one
     * is answered once (null means cancelled) and then cleared.
     */
    private ValueCallback<Uri[]> uploadMessageCallback;
    /**
     * Request code that onActivityResult matches to tell chooser results apart from other activity
     * results.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    // 防劫持功能相关变量
    private boolean volumeUpPressed = false;
    /**
     * Set on key down and cleared on key up; the hold trigger fires only when both flags are true.
     */
    private boolean volumeDownPressed = false;
    /**
     * Zero means no hold check is pending; a nonzero value blocks repeated key-down events from
     * posting a second delayed check.
     */
    private long pressStartTime = 0;
    private static final long TRIGGER_DURATION = 1000; // 1秒
    /**
     * Bound to the main looper, so every posted task may touch views; onDestroy drops everything
     * still queued here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VolumeKeyHandler volumeKeyHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // 处理返回按钮
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first; at the first page, moveTaskToBack hides
                // the task instead of finishing this activity.
                if (webViewManager.canGoBack()) {
                    webViewManager.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        };
        // Registered with this activity as the lifecycle owner, so the callback is removed along
        // with the activity.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // initViews must come before setupDebugFeatures because the badge and log button are
        // looked up there; any exception is only logged, and the activity stays open with whatever
        // was already set up.
        try {
            initViews();
            setupDebugFeatures();
            setupWindowDecorations();

            getLifecycle().addObserver(webViewManager);

            Logger.INSTANCE.log("正在將WebView附加到Activity");

            Logger.INSTANCE.log("開始附加 WebView");

            // 確保 WebView 已初始化
            if (!webViewManager.checkIsInitialized()) {
                Logger.INSTANCE.log("WebView 尚未初始化，重新初始化");
                // Initialization gets the application context, and the activity is bound later by
                // attachToActivity; a false result finishes the activity and skips the attach and
                // the volume handler.
                if (!webViewManager.initializeWebView(getApplicationContext())) {
                    finish();
                    return;
                }
            }

            // 附加到当前页面容器
            webViewManager.attachToActivity(this, webViewContainer);

            // 初始化音量键处理器
            initVolumeKeyHandler();

            // 按启动参数显示错误页
            if (getIntent().getBooleanExtra("showErrorPage", false)) {
                // An intent extra can replace the page with an error page; the volume handler is
                // already set up by this point, so the dialog still works on that page.
                webViewManager.showErrorPage(true, "当前无可用线路，请稍后再试");
                return;
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("MainActivity initialization failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 监听音量键按下事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 使用双击处理器
        if (volumeKeyHandler != null) {
            // The helper sees every key before the switch below, so the dialog listener and the
            // both-keys hold watch the same events.
            volumeKeyHandler.handleKeyDown(keyCode, event);
        }
        
        // 音量键同时长按逻辑
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Returning true consumes the volume keys, so the system volume does not change
                // while this screen has focus.
                volumeUpPressed = true;
                checkVolumeTrigger();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeDownPressed = true;
                checkVolumeTrigger();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 监听音量键释放事件
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // 使用双击处理器
        if (volumeKeyHandler != null) {
            volumeKeyHandler.handleKeyUp(keyCode, event);
        }
        
        // 音量键释放逻辑
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Releasing either key clears its flag, so a pending hold check finds the pair
                // broken and does not switch.
                volumeUpPressed = false;
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeDownPressed = false;
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * 检查音量键触发条件（按住1秒）
     */
    private void checkVolumeTrigger() {
        // Example: up pressed at 0 ms and down at 300 ms starts the timer, and the check runs at
        // 1300 ms. Only the key state at that moment is tested, so releasing and pressing again
        // before then still triggers.
        if (volumeUpPressed && volumeDownPressed) {
            // 如果两个键都被按住，开始计时
            if (pressStartTime == 0) {
                pressStartTime = System.currentTimeMillis();
                // 延迟1S后检查是否满足触发时长
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 如果两个键仍然都被按住，则触发域名切换
                        if (volumeUpPressed && volumeDownPressed) {
                            forceSwitchDomain();
                        }
                        pressStartTime = 0;
                    }
                }, TRIGGER_DURATION);
            }
        } else {
            // Resetting here does not cancel an already posted check; that check resets the value
            // again when it runs.
            pressStartTime = 0;
        }
    }

    /**
     * 手动触发域名切换
     */
    private void forceSwitchDomain() {
        // Posted to the main Handler, so the domain switch call and the page load run on the UI
        // thread after the current key event finishes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // 调用DomainManager的切换方法
                    if (DomainManager.Companion.isInitialized()) {
                        DomainManager domainManager = DomainManager.Companion.getInstance();
                        // 切换到下一个可用域名
                        String newDomain = domainManager.switchToNextDomainBlocking();
                        if (newDomain != null) {
                            Toast.makeText(MainActivity.this, "正在切换线路...", Toast.LENGTH_SHORT).show();
                            // The returned domain string is passed to loadUrl as it is.
                            webViewManager.loadUrl(newDomain);
                            Logger.INSTANCE.log("手动触发切换到新域名: " + newDomain);
                        }
                    }
                } catch (Exception e) {
                    Logger.INSTANCE.log("强制切换域名失败: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 初始化音量键双击处理器
     */
    private void initVolumeKeyHandler() {
        // A fresh helper is created on each onCreate and released in onDestroy.
        volumeKeyHandler = new VolumeKeyHandler();
        volumeKeyHandler.setOnDoubleClickListener(new Runnable() {
            @Override
            public void run() {
                showVersionSwitchDialog();
            }
        });
    }

    /**
     * 显示版本切换确认对话框
     */
    private void showVersionSwitchDialog() {
        try {
            // 获取当前版本信息
            AppVersion currentVersion = VersionSelector.INSTANCE.getSelectedVersion(this);

            String message;
            String logMessage;

            // Any version other than ENHANCED counts as protection off, so the dialog offers to
            // turn it on.
            if (currentVersion == AppVersion.ENHANCED) {
                message = "是否关闭防劫持检测？";
                logMessage = "用户选择：关闭防劫持";
            } else {
                message = "是否启用防劫持检测？";
                logMessage = "用户选择：启用防劫持";
            }

            // 创建确认对话框
            new AlertDialog.Builder(this)
                    .setTitle("防劫持设置")
                    .setMessage(message)
                    .setPositiveButton("确认", (dialog, which) -> {
                        Logger.INSTANCE.log("👤 " + logMessage);
                        // switchVersion reads the stored version again instead of reusing the one
                        // shown in the dialog.
                        switchVersion();
                    })
                    .setNegativeButton("取消", null)
                    .setCancelable(true)
                    .show();

        } catch (Exception e) {
            Logger.INSTANCE.log("显示防劫持设置对话框失败: " + e.getMessage());
            Toast.makeText(this, "防劫持设置功能暂时不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 切换应用版本
     */
    private void switchVersion() {
        try {
            AppVersion currentVersion = VersionSelector.INSTANCE.getSelectedVersion(this);
            AppVersion targetVersion;
            
            // A two-way toggle: ENHANCED becomes STABLE, and every other value becomes ENHANCED.
            if (currentVersion == AppVersion.ENHANCED) {
                // 切换到稳定版
                targetVersion = AppVersion.STABLE;
            } else {
                // 切换到加强版
                targetVersion = AppVersion.ENHANCED;
            }
            
            // 保存新的版本选择
            VersionSelector.INSTANCE.saveSelectedVersion(this, targetVersion);
            
            // 显示切换提示
            String msg = currentVersion == AppVersion.ENHANCED ? 
                "正在关闭防劫持..." : "正在启用防劫持...";
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            
            // 延迟重启应用以应用设置
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The restart runs one second after the choice is saved and the toast is
                    // shown; onDestroy drops it if the activity is destroyed first.
                    restartApplication();
                }
            }, 1000);
            
        } catch (Exception e) {
            Logger.INSTANCE.log("防劫持设置切换失败: " + e.getMessage());
            Toast.makeText(this, "防劫持设置切换失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 重启应用以使版本设置生效
     */
    private void restartApplication() {
        try {
            // With no launch intent, nothing happens and no toast is shown.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                // These flags clear the old task before the new launch. Killing the process then
                // resets all static singletons, so the next start reads the newly saved version.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("应用重启失败: " + e.getMessage());
            Toast.makeText(this, "重启失败，请手动重启应用以完成设置", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 初始化视图和相关控件
     * 设置WebView容器、进度条、日志按钮和域名角标
     */
    private void initViews() {
        // Any of these can be null if the layout lacks the id; the badge and log button are
        // null-checked later, but progressBar is not.
        webViewContainer = findViewById(R.id.webViewContainer);
        progressBar = findViewById(R.id.progressBar);
        logButton = findViewById(R.id.logButton);
        domainBadge = findViewById(R.id.domainBadge);
    }

    /**
     * 设置窗口装饰
     */
    private void setupWindowDecorations() {
        // 去除阴影，避免边缘看到阴影线
        getWindow().getDecorView().setElevation(0);
    }

    /**
     * 日志按钮点击事件
     * 打开日志查看器活动
     */
    private void openLogActivity(View view) {
        // The View parameter lets this method serve as the click listener through a method
        // reference.
        Intent intent = new Intent(this, LogActivity.class);
        startActivity(intent);
    }

    /**
     * 启动域名调试角标：每 500ms 刷新一次，显示 WebView 实际 URL 与域名管理器当前选用域名。
     * 单击角标亦可手动闪烁一次以提示刷新。
     */
    private void setupDomainBadge() {
        if (domainBadge == null) return;
        // The badge is made visible whenever this runs; no setting or build check gates it.
        domainBadge.setVisibility(View.VISIBLE);
        domainBadge.setAlpha(0.85f);
        // The touch listener consumes every event and calls performClick only on a tap, so a drag
        // moves the badge without firing the click below.
        domainBadge.setOnTouchListener(new LogButtonTouchListener());
        // A click forces the highlight even when the host has not changed.
        domainBadge.setOnClickListener(v -> refreshDomainBadge(true));

        // Reposts itself every 500 ms; it is stored so onDestroy can remove it.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                refreshDomainBadge(false);
                handler.postDelayed(this, DOMAIN_BADGE_REFRESH_MS);
            }
        };
        domainBadgeUpdater = runner;
        handler.post(runner);
    }

    private void refreshDomainBadge(boolean force) {
        if (domainBadge == null) return;
        try {
            String webUrl = webViewManager.getCurrentUrl();
            String webHost = extractHost(webUrl);
            String mgrDomain = null;
            try {
                // getInstance may throw before DomainManager is ready; the error is swallowed and
                // the line shows "(none)".
                mgrDomain = DomainManager.Companion.getInstance().getCurrentDomain();
            } catch (Exception ignored) {}
            String mgrHost = extractHost(mgrDomain);

            String line1 = "WEB: " + (webHost != null ? webHost : "(loading)");
            String line2 = "MGR: " + (mgrHost != null ? mgrHost : "(none)");
            // Example: WEB a.example.com against MGR b.example.com gets the warning mark;
            // A.example.com against a.example.com does not, because the check ignores case.
            if (webHost != null && mgrHost != null && !webHost.equalsIgnoreCase(mgrHost)) {
                line2 = line2 + "  ⚠";
            }

            domainBadge.setText(line1 + "\n" + line2);

            // WEB host 变化时短暂高亮
            if ((webHost != null && !webHost.equalsIgnoreCase(lastShownWebHost)) || force) {
                lastShownWebHost = webHost;
                domainBadge.setBackgroundResource(R.drawable.bg_domain_badge_highlight);
                // Removing before reposting makes the highlight last the full 2 s counted from the
                // latest trigger.
                handler.removeCallbacks(domainBadgeResetBg);
                handler.postDelayed(domainBadgeResetBg, DOMAIN_BADGE_HIGHLIGHT_MS);
            }
        } catch (Exception e) {
            Logger.INSTANCE.log("domainBadge 更新失敗: " + e.getMessage());
        }
    }

    private String extractHost(String url) {
        // Null or empty input gives null, which callers show as the "(loading)" or "(none)"
        // placeholder.
        if (url == null || url.isEmpty()) return null;
        try {
            String s = url.trim();
            if (!s.contains("://")) s = "https://" + s;
            Uri u = Uri.parse(s);
            return u.getHost();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 显示加载状态
     */
    public void showLoading() {
        // Assumes progressBar was found in the layout.
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏加载状态
     */
    public void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * 更新加载进度
     * 处理进度条显示和进度更新
     * 
     * @param progress 加载进度（0-100）
     */
    public void updateLoadingProgress(int progress) {
        // Values below 100 show the bar at that value, so 40 shows 40; 100 or more hides it.
        if (progress < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 处理文件选择请求
     * 启动系统图片选择器
     * 
     * @param uploadMsg 文件上传回调
     */
    public void handleFileChooser(ValueCallback<Uri[]> uploadMsg) {
        Logger.INSTANCE.log("MainActivity handleFileChooser called");
        // A callback that is still pending is answered with null before it is replaced, so the
        // earlier upload request ends as cancelled.
        if (uploadMessageCallback != null) {
            uploadMessageCallback.onReceiveValue(null);
        }
        uploadMessageCallback = uploadMsg;
        openImageChooserActivity();
    }

    /**
     * 启动外部Intent处理URL
     * 
     * @param url 要处理的URL
     */
    public void startExternalAction(String url) {
        try {
            // The URL is opened with ACTION_VIEW in a new task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // 添加必要的标志以支持在新任务中打开
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.INSTANCE.log("無法找到處理該URL的應用: " + url);
            // No app can handle the URL, so only a toast is shown and the page stays as it is.
            Toast.makeText(this, R.string.no_app_to_handle_url, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.INSTANCE.log("無法開啟外部連結：" + url);
            Toast.makeText(this, R.string.external_link_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开图片选择器
     */
    private void openImageChooserActivity() {
        try {
            // 创建图片选择 Intent
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            // OPENABLE limits results to content that can be opened as a stream, and the type
            // limits it to images.
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // 创建选择器，包含图片选择选项
            Intent chooserIntent = Intent.createChooser(contentSelectionIntent, getString(R.string.choose_image));

            // The result arrives in onActivityResult under FILE_CHOOSER_RESULT_CODE.
            startActivityForResult(chooserIntent, FILE_CHOOSER_RESULT_CODE);
            Logger.INSTANCE.log("Image chooser launched successfully");
        } catch (Exception e) {
            Logger.INSTANCE.log("Failed to launch image chooser: " + e.getMessage());
            // If the chooser fails to launch, the pending callback is answered with null right
            // away, so the upload ends as cancelled.
            if (uploadMessageCallback != null) {
                uploadMessageCallback.onReceiveValue(null);
                uploadMessageCallback = null;
            }
        }
    }

    /**
     * 处理文件选择结果
     * 
     * @param requestCode 请求代码
     * @param resultCode 结果代码
     * @param intent 返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // super runs first; other request codes, or no pending callback, leave this method with
        // nothing more to do.
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessageCallback != null) {
            try {
                Uri[] results = null;

                // 检查选择结果
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // ClipData is checked before getData, so a multi-select list wins; a cancelled
                    // picker or empty data leaves results null.
                    if (intent != null) {
                        // 处理多选或单选的情况
                        if (intent.getClipData() != null) {
                            // 多选情况
                            int count = intent.getClipData().getItemCount();
                            results = new Uri[count];
                            for (int i = 0; i < count; i++) {
                                results[i] = intent.getClipData().getItemAt(i).getUri();
                            }
                        } else if (intent.getData() != null) {
                            // 单选情况
                            results = new Uri[]{intent.getData()};
                        }
                    }
                }

                // A null array tells the WebView the upload was cancelled.
                uploadMessageCallback.onReceiveValue(results);

            } catch (Exception e) {
                Logger.INSTANCE.log("File chooser result handling failed: " + e.getMessage());
                uploadMessageCallback.onReceiveValue(null);
            } finally {
                // Cleared in finally on both the success and failure paths, so the next chooser
                // request starts with no pending callback.
                uploadMessageCallback = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded here in addition to the lifecycle observer registration.
        webViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        webViewManager.onPause();
    }

    @Override
    protected void onDestroy() {
        // 清理 WebView 与定时任务
        getLifecycle().removeObserver(webViewManager);
        // The observer is removed before cleanup, so no lifecycle event reaches the manager after
        // it is cleaned up.
        webViewManager.cleanup();
        if (domainBadgeUpdater != null) {
            handler.removeCallbacks(domainBadgeUpdater);
            domainBadgeUpdater = null;
        }
        handler.removeCallbacks(domainBadgeResetBg);
        // Clears every queued task on the handler, including the badge timer, a pending hold check
        // and a delayed restart.
        handler.removeCallbacksAndMessages(null);
        
        // 清理音量键处理器
        if (volumeKeyHandler != null) {
            volumeKeyHandler.cleanup();
            volumeKeyHandler = null;
        }
        
        // super is called last, after all cleanup has finished.
        super.onDestroy();
    }

    /**
     * 设置调试功能：域名角标，日志按钮打开日志查看器
     */
    private void setupDebugFeatures() {
        // Sets up the badge before wiring the log button.
        setupDomainBadge();
        if (logButton != null) {
            logButton.setOnClickListener(this::openLogActivity);
        }
    }

    /**
     * Touch listener supporting dragging while preserving click functionality
     */
    private class LogButtonTouchListener implements View.OnTouchListener {
        /**
         * Badge position and raw screen touch point recorded at ACTION_DOWN; each move is measured
         * from these.
         */
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    initialX = (int) v.getX();
                    initialY = (int) v.getY();
                    // Raw screen coordinates stay stable while the view itself moves, so the
                    // finger delta is not skewed.
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    return true;
                case MotionEvent.ACTION_UP:
                    // A release within 5 px of the start on both axes counts as a tap and fires
                    // performClick.
                    float deltaX = Math.abs(event.getRawX() - initialTouchX);
                    float deltaY = Math.abs(event.getRawY() - initialTouchY);
                    if (deltaX < 5 && deltaY < 5) {
                        v.performClick();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float moveDeltaX = event.getRawX() - initialTouchX;
                    float moveDeltaY = event.getRawY() - initialTouchY;
                    // The new position is the starting position plus how far the finger has moved.
                    float newX = initialX + moveDeltaX;
                    float newY = initialY + moveDeltaY;
                    
                    // Constrain to parent bounds
                    View parent = (View) v.getParent();
                    // Clamped to the parent: with a 1080 px parent and a 300 px badge, x stays
                    // within 0 to 780.
                    newX = Math.max(0, Math.min(newX, parent.getWidth() - v.getWidth()));
                    newY = Math.max(0, Math.min(newY, parent.getHeight() - v.getHeight()));
                    
                    v.setX(newX);
                    v.setY(newY);
                    return true;
            }
            // Other actions, such as cancel, are not consumed.
            return false;
        }
    }

} // End of MainActivity class
