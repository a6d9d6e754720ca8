/*
 * Fetches the support contact list and renders it in the page. Each item becomes a JSON object
 * with its name, its link and a fixed icon, and the array is passed to displaySupportOptions. A
 * fetch failure, an empty list or an error while building the data calls showNoSupportAvailable
 * instead.
 */
package com.fennolio.global_android.web

import android.content.Context

import com.fennolio.global_android.stable.support.SupportService
import com.fennolio.global_android.util.Logger

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun WebViewErrorHandler.loadSupportList(context: Context) {
    val supportList = try {
        // 直接返回 List<SupportItem>，不需要解析
        SupportService.getInstance(context).getSupportList()
    } catch (e: Exception) {
        Logger.log("獲取客服列表失敗: ${e.message}")
        webViewManager.evaluateJavascript("showNoSupportAvailable()")
        // Returning here skips building page data, because no list was obtained.
        return
    }

    try {
        val supportData = supportList.map { support ->
            JSONObject().apply {
                put("name", support.name)
                put("linkUrl", support.linkUrl)
                // 設置預設 emoji 圖標
                put("emoji", "\uD83D\uDC69\u200D\uD83D\uDCBC")
            }
        }

        if (supportData.isEmpty()) {
            Logger.log("客服列表為空，顯示無客服狀態")
            webViewManager.evaluateJavascript("showNoSupportAvailable()")
            return
        }

        // 以 JSON 陣列字串作為 JS 函數參數
        val jsonArrayString = JSONArray().apply {
            supportData.forEach { put(it) }
        }.toString()
        // JSON array text is also a valid JavaScript array literal, so it is spliced in directly
        // as the function argument.
        val call = "displaySupportOptions(${jsonArrayString})"
        webViewManager.evaluateJavascript(call)
    } catch (e: Exception) {
        Logger.log("獲取客服列表失敗: ${e.message}")
        webViewManager.evaluateJavascript("showNoSupportAvailable()")
    }
}
