/*
 * Fetches the support contact list and renders it in the WebView page through JavaScript, falling
 * back to showNoSupportAvailable() if fetching fails, the list is empty, or building the JSON
 * throws.
 */
package com.fennolio.global_android.web

import android.content.Context
import com.fennolio.global_android.stable.support.SupportService
import com.fennolio.global_android.util.Logger
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadSupportOptions(
    context: Context,
    handler: WebViewErrorHandler
) {
    val sources = try {
        val supportService = SupportService.getInstance(context)
        supportService.getSupportList()
    } catch (e: Exception) {
        Logger.log("獲取客服列表失敗: ${e.message}")
        handler.webViewManager.evaluateJavascript("showNoSupportAvailable()")
        // The early return lets the try expression yield a value for sources, since the catch
        // branch produces none.
        return
    }

    try {
        val supportOptions = sources.map{source ->
            JSONObject().apply {
                put("name", source.name)
                put("linkUrl", source.linkUrl)
                // Every entry gets the same emoji; only name and linkUrl come from the source.
                put("emoji","👩‍💼")
            }
        }
        if(supportOptions.isEmpty()){
            Logger.log("客服列表為空，顯示無客服狀態")
            handler.webViewManager.evaluateJavascript("showNoSupportAvailable()")
            return
        }
        // The array's text is pasted straight in as the JavaScript argument, e.g.
        // displaySupportOptions([{"name":...}]).
        val supportJson = JSONArray(supportOptions).toString()
        handler.webViewManager.evaluateJavascript("displaySupportOptions($supportJson)")
    } catch (e: Exception) {
        Logger.log("獲取客服列表失敗: ${e.message}")
        handler.webViewManager.evaluateJavascript("showNoSupportAvailable()")
    }
}
