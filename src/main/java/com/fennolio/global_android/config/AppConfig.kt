package com.fennolio.global_android.config

import android.content.Context
import org.json.JSONObject

/**
 * 應用配置
 *
 * Addresses come from settings (JVM system properties) that a run sets; the defaults are
 * placeholders, and the default domain falls back to the first entry of assets/domains.json.
 */
object AppConfig {

    private fun setting(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }

    object Network {
        /** 後端 API，例如域名列表: $API_BASE_URL/api/domains */
        val API_BASE_URL: String get() = setting("app.api.base.url") ?: "https://api.example.invalid"

        /** 錯誤頁調試信息的網絡位置查詢 */
        val IP_INFO_URL: String get() = setting("app.ip.info.url") ?: "${API_BASE_URL.trimEnd('/')}/api/ipinfo"
    }

    object Domain {
        /** 兩次自動切換域名之間的最短間隔 */
        const val SWITCH_COOLDOWN_MILLIS = 3000L

        /** 加在沒有路徑的域名後面；預設為網站根目錄，loadUrl 仍為無協議的域名補上 https:// */
        val initialPath: String? get() = setting("app.initial.path") ?: ""

        enum class VerificationMode { BACKEND_API, LEGACY }

        /** 防劫持檢測使用後端 API 驗證 */
        val CURRENT_VERIFICATION_MODE = VerificationMode.BACKEND_API

        fun getDefaultDomain(context: Context): String {
            setting("app.default.domain")?.let { return it }
            return try {
                val json = context.assets.open("domains.json").bufferedReader().use { it.readText() }
                val domain = JSONObject(json).getJSONArray("domains").getString(0)
                if (domain.startsWith("http")) domain else "https://$domain"
            } catch (e: Exception) {
                ""
            }
        }

        fun buildFullUrl(url: String): String = url.trimEnd('/') + (initialPath ?: "")
    }

    object WebView {
        fun getCustomUserAgentSuffix(context: Context): String {
            val version = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            return " FennolioApp/${version ?: "1.0"}"
        }
    }
}
