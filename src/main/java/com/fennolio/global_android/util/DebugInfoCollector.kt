/*
 * Builds the HTML block of debug details for the error page: app version, device model and a
 * location line from the IP info API. Each value is HTML-escaped and any missing piece becomes 未知,
 * so the block always has three items.
 */
package com.fennolio.global_android.util

import android.content.Context
import android.os.Build
import com.fennolio.global_android.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 錯誤頁調試信息：應用版本、設備型號、網絡位置（IP 信息 API）
 */
class DebugInfoCollector(private val context: Context) {

    /** The error page's debug block: one detail-item per line, as in its placeholder. */
    suspend fun collectDebugInfo(): String = withContext(Dispatchers.IO) {
        val version = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        // Blocking lookup, which is why the method runs on Dispatchers.IO.
        val ipInfo = getIpInfoFromApi(AppConfig.Network.IP_INFO_URL, "ipip")
        // Joins whichever of ip, country, region, city and isp are present, e.g. only ip and city
        // -> "ip city"; a null or empty result falls back to 未知.
        val location = ipInfo?.let { info ->
            listOf("ip", "country", "region", "city", "isp").mapNotNull { key ->
                info.optString(key).takeIf { it.isNotEmpty() }
            }.joinToString(" ")
        }?.takeIf { it.isNotEmpty() } ?: "未知"
        listOf(
            "版本信息" to (version ?: "未知"),
            "設備型號" to "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})",
            "網絡位置" to location
        ).joinToString("\n") { (label, value) ->
            "<div class=\"detail-item\">\n    <span class=\"detail-label\">$label</span>\n" +
                "    <span class=\"detail-value\">${android.text.TextUtils.htmlEncode(value)}</span>\n</div>"
        }
    }
}
