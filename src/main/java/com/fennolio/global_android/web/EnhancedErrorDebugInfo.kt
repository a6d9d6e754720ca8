/*
 * Collects device debug information and hands it to the error page through setErrorDebugInfo on
 * the main thread. If collection throws, a fixed failure text is shown instead.
 */
package com.fennolio.global_android.web

import android.content.Context

import com.fennolio.global_android.util.DebugInfoCollector
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enhanced Error Debug Info Module
 *
 * WebViewErrorHandler 的內部擴展函數。
 */

/**
 * =========================
 * ✅ 增強版調試信息顯示
 * =========================
 */

internal suspend fun WebViewErrorHandler.showEnhancedErrorDebugInfo(context: Context) {
    // 首先嘗試收集調試信息，處理異常情況
    val debugInfo = try {
        // Collection runs on the caller's dispatcher, and only the handoff below switches to Main.
        DebugInfoCollector(context).collectDebugInfo()
    } catch (e: Exception) {
        Logger.log("收集調試信息失敗: ${e.message}")
        "調試信息：收集失敗"
    }

    // 在主線程將調試信息交給錯誤頁面顯示
    withContext(Dispatchers.Main) {
        // The handler itself is passed along with the text.
        setErrorDebugInfo(this@showEnhancedErrorDebugInfo, debugInfo)
    }

}
