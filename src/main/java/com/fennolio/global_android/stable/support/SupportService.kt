/*
 * Keeps the support list from the backend's /api/support as the raw JSON string in
 * SharedPreferences and parses it on every read. A fetched body is saved only after it parses, so
 * a bad answer never replaces a good cached copy. getSupportList fetches only while nothing is
 * cached and otherwise returns the cached list, sorted by SupportItemComparator; the single
 * instance holds the application context.
 */
package com.fennolio.global_android.stable.support

import android.content.Context
import com.fennolio.global_android.config.AppConfig
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * 客服列表服務: fetched from the backend, cached in SharedPreferences, sorted by sort.
 */
class SupportService private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("support_prefs", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_SUPPORT_LIST = "support_list"

        @Volatile
        private var INSTANCE: SupportService? = null

        fun getInstance(context: Context): SupportService {
            // Double-checked under the companion's lock, with @Volatile making the stored instance
            // visible to other threads.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SupportService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /** GET /api/support; the cache is replaced only by a list that parses. */
    suspend fun updateSupportListInBackground(): Boolean = withContext(Dispatchers.IO) {
        // A null body means the request gave nothing; the method returns false and leaves the
        // cache untouched.
        val body = MakeHttpRequestBlock("${AppConfig.Network.API_BASE_URL.trimEnd('/')}/api/support").execute()
            ?: return@withContext false
        try {
            // Parsed only for validation; its result is thrown away.
            parse(body)
            prefs.edit().putString(KEY_SUPPORT_LIST, body).apply()
            true
        } catch (e: Exception) {
            Logger.log("客服列表解析失敗: ${e.message}")
            false
        }
    }

    /** The cached list, fetched first when nothing is cached yet. */
    suspend fun getSupportList(): List<SupportItem> {
        // Fetches only when nothing is cached; if that fetch fails, "[]" below yields an empty
        // list.
        if (prefs.getString(KEY_SUPPORT_LIST, null) == null) updateSupportListInBackground()
        return try {
            parse(prefs.getString(KEY_SUPPORT_LIST, null) ?: "[]")
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun parse(json: String): List<SupportItem> {
        val array = JSONArray(json)
        return (0 until array.length()).map { i ->
            val item = array.getJSONObject(i)
            // Missing fields become empty strings, sort 0 and linkType 1.
            SupportItem(
                id = item.optString("id"),
                name = item.optString("name"),
                linkType = item.optInt("linkType", 1),
                linkUrl = item.optString("linkUrl"),
                htmlPath = item.optString("htmlPath"),
                sort = item.optInt("sort")
            )
        }.sortedWith(SupportItemComparator<SupportItem>())
    }

    fun cleanup() {
        // Nothing runs in the background: requests run in the callers' coroutines.
    }
}
