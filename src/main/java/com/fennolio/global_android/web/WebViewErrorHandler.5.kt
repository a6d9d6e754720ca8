package com.fennolio.global_android.web

import android.os.Handler
import android.widget.Toast
import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger

// This file shows part 5 of 8 of the WebViewErrorHandler class. This part holds the
// checking-page HTML, the toast helper and the domain availability check.
// Members used here, declared in other parts:
//   private fun getContext(): Context?
class WebViewErrorHandler(private val webViewManager: WebViewManager) {

    /**
     * 顯示檢測頁面
     */
    private fun showCheckingPage(current: Int = 0, total: Int = 0) {
        // Without a context nothing is shown and no error is raised. With total > 0 the message
        // reads current/total, e.g. current 2 and total 5 give "2/5". With the default total of 0
        // it shows the generic ellipsis text, and current is never checked against total.
        webViewManager.context?.let { ctx ->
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
            // WebView calls must run on the main thread, and this method can be reached from a
            // coroutine off that thread. Posting to the main looper also keeps repeated progress
            // updates in call order.
            Handler(ctx.mainLooper).post {
                // A null base URL and history URL are enough because the page carries all its CSS
                // and SVG inline and loads nothing relative.
                webViewManager.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }
        }
    }
    
    /**
     * 顯示提示訊息
     */
    private fun showToast(message: String) {
        // Without a context the message is silently dropped.
        webViewManager.context?.let { ctx ->
            val toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT)
            // Places the toast at the top centre, 150 px down. From Android 11 (API 30) text
            // toasts ignore setGravity and use the default position.
            toast.setGravity(android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL, 0, 150)
            toast.show()
        }
    }
    
    /**
     * 檢查域名是否可用（錯誤處理器使用統一的雙重驗證）
     */
    internal suspend fun checkDomainAvailability(domain: String): Boolean {
        // A missing context counts as "not available", so callers move on to the next domain
        // instead of failing.
        val ctx = getContext() ?: return false
        
        Logger.log("📱 錯誤處理器統一使用雙重驗證: $domain")
        
        // 使用 DomainHealthChecker 進行雙重驗證
        val healthChecker = DomainManager.getInstance().getHealthChecker()
        // This suspends while the checker probes the domain, so callers must not hold the main
        // thread waiting on it.
        val result = healthChecker.dualVerificationCheck(ctx, domain)
        
        Logger.log("✅ WebViewErrorHandler 檢查結果: 域名=$domain, 可用=${result.isAvailable}, 內容有效=${result.hasValidContent}")
        
        // 必須同時滿足可用性和內容驗證
        return result.isAvailable && result.hasValidContent
    }
}
