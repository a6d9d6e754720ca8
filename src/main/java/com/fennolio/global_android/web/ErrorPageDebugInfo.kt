/*
 * Collects debug information and pushes it into the loaded page by calling window.__setDebugInfo
 * on the main thread. The call happens only when the page defines that function.
 */
package com.fennolio.global_android.web

import android.content.Context

import com.fennolio.global_android.util.DebugInfoCollector
import com.fennolio.global_android.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun WebViewErrorHandler.showErrorPageDebugInfo(context: Context) {
    val debugInfo = try {
        val collector = DebugInfoCollector(context)
        collector.collectDebugInfo()
    } catch (e: Exception) {
        Logger.log("收集調試信息失敗: ${e.message}")
        "調試信息：收集失敗"
    }

    withContext(Dispatchers.Main) {
        // JSONObject.quote turns the text into a quoted, escaped string literal, so quotes or
        // newlines in the info cannot break the script.
        val quotedDebugInfo = JSONObject.quote(debugInfo)
        val script = "if(window.__setDebugInfo){window.__setDebugInfo($quotedDebugInfo);}"
        webViewManager.evaluateJavascript(script)
    }
}
