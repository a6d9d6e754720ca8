/*
 * Persists the user's choice between the two AppVersion variants in a private SharedPreferences
 * file and decides whether the selector page must be shown. saveSelectedVersion and
 * resetVersionChoice write the flags that isFirstLaunch, hasSelectedVersion and getSelectedVersion
 * read back. A saved choice clears the first-launch flag, and a reset restores it. Each call
 * fetches the preferences again from the given Context, so the object caches no state.
 */
package com.fennolio.global_android.launcher

import android.content.Context
import android.content.SharedPreferences

import com.fennolio.global_android.util.Logger

/**
 * 版本選擇管理器
 */
object VersionSelector {

    private const val VERSION_PREFS = "version_selector_prefs"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(VERSION_PREFS, Context.MODE_PRIVATE)
    }

    /**
     * 檢查是否為首次啟動
     */
    fun isFirstLaunch(context: Context): Boolean {
        // A missing key counts as a first launch, so a fresh install returns true until
        // saveSelectedVersion writes false.
        return getPrefs(context).getBoolean(VersionConfig.PREF_FIRST_LAUNCH, true)
    }

    /**
     * 檢查是否已選擇版本
     */
    fun hasSelectedVersion(context: Context): Boolean {
        return getPrefs(context).getBoolean(VersionConfig.PREF_VERSION_SELECTED, false)
    }

    /**
     * 獲取選擇的版本
     */
    fun getSelectedVersion(context: Context): AppVersion {
        // If the stored name matches no enum constant, valueOf throws, and the catch below falls
        // back to STABLE. A missing key also yields STABLE through the default.
        val versionName = getPrefs(context).getString(VersionConfig.PREF_VERSION_TYPE, AppVersion.STABLE.name)

        return try {
            // getString is typed nullable, so the elvis operator keeps the argument to valueOf
            // non-null.
            AppVersion.valueOf(versionName ?: AppVersion.STABLE.name)
        } catch (e: Exception) {
            Logger.log("⚠️ 版本配置異常，回退到穩定版: ${e.message}")
            AppVersion.STABLE
        }
    }

    /**
     * 保存版本選擇
     */
    fun saveSelectedVersion(context: Context, version: AppVersion) {
        // All four keys change in one edit; apply() writes to disk asynchronously.
        getPrefs(context).edit()
            .putBoolean(VersionConfig.PREF_VERSION_SELECTED, true)
            .putBoolean(VersionConfig.PREF_FIRST_LAUNCH, false) // 完成首次啟動
            .putString(VersionConfig.PREF_VERSION_TYPE, version.name)
            .putLong("selection_timestamp", System.currentTimeMillis())
            .apply()

        Logger.log("✅ 已保存用戶版本選擇: ${version.displayName}")
    }

    /**
     * 重置版本選擇
     */
    fun resetVersionChoice(context: Context) {
        // Removing the type key makes getSelectedVersion return STABLE afterwards.
        // selection_timestamp is left in place, so getVersionStats still reports the earlier time.
        getPrefs(context).edit()
            .putBoolean(VersionConfig.PREF_VERSION_SELECTED, false)
            .putBoolean(VersionConfig.PREF_FIRST_LAUNCH, true)
            .remove(VersionConfig.PREF_VERSION_TYPE)
            .apply()

        Logger.log("🔄 已重置版本選擇")
    }

    /**
     * 獲取版本使用統計
     */
    fun getVersionStats(context: Context): Map<String, Any> {
        val prefs = getPrefs(context)
        // Each value comes from a fresh read of the preferences. The timestamp is 0 if no choice
        // was ever saved.
        return mapOf(
            "hasSelected" to hasSelectedVersion(context),
            "currentVersion" to getSelectedVersion(context).name,
            "isFirstLaunch" to isFirstLaunch(context),
            "selectionTimestamp" to prefs.getLong("selection_timestamp", 0L)
        )
    }

    /**
     * 檢查是否需要顯示版本選擇頁面
     */
    fun shouldShowVersionSelector(context: Context): Boolean {
        // After saveSelectedVersion both flags flip and this returns false. After
        // resetVersionChoice both are restored and it returns true.
        return isFirstLaunch(context) || !hasSelectedVersion(context)
    }
}
