/*
 * Collects debug info in the caller's coroutine context, then on the main thread passes it to the
 * error page's window.__setDebugInfo; a collection failure is only logged.
 */
package com.fennolio.global_android.web

import android.content.Context
import com.fennolio.global_android.util.DebugInfoCollector
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Suppress("unused")
internal suspend fun refreshErrorPageIpInfo(
    context: Context,
    handler: WebViewErrorHandler
) {
    val debugInfo = try {
        DebugInfoCollector(context).collectDebugInfo()
    } catch (e: Exception) {
        Logger.log("刷新錯誤頁 IP 資訊失敗: ${e.message}")
        return
    }
    withContext(Dispatchers.Main) {
        handler.webViewManager.evaluateJavascript(
            "if(window.__setDebugInfo){window.__setDebugInfo(${JSONObject.quote(debugInfo)});}"
        )
        Logger.log("📍 錯誤頁 debugInfo 區塊已刷新")
    }
}
