/*
 * Keeps the app from starting until it is exempt from battery optimization.
 * checkAndRequestPermissions returns true when the app is already exempt or runs below API 23.
 * Otherwise it shows a dialog that cannot be dismissed and returns false. Allow sends the system
 * exemption request, and if that request cannot start, a guidance dialog opens general settings
 * and exits the app either way. Exit, or any failure to show a dialog, ends the task with
 * finishAffinity. One process-wide instance holds SharedPreferences that only reset touches, and
 * initialize must run before reset.
 */
package com.fennolio.global_android.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import com.fennolio.global_android.R

/**
 * 統一權限管理器
 * 負責處理應用程序啟動時的必要權限檢查和申請
 */
class PermissionManager private constructor() {

    /**
     * Set only by initialize and cleared only by reset.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        private const val PREFS_NAME = "permission_prefs"
        private const val BATTERY_OPT_CHECKED = "battery_opt_checked"

        @Volatile
        private var instance: PermissionManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two racing threads from each creating one.
         */
        fun getInstance(): PermissionManager {
            return instance ?: synchronized(this) {
                instance ?: PermissionManager().also { instance = it }
            }
        }
    }

    /**
     * 初始化權限管理器
     */
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 檢查是否需要顯示權限對話框
     */
    fun shouldCheckPermissions(context: Context): Boolean {
        // 檢查電池優化狀態
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // True, meaning the dialog is needed, when the package is not exempt. Below API 23 (M)
            // this setting does not exist, so the method returns false and startup is never
            // blocked.
            return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
        }
        return false
    }

    /**
     * 檢查並請求所有必要權限
     */
    fun checkAndRequestPermissions(activity: Activity): Boolean {
        if (shouldCheckPermissions(activity)) {
            showPermissionExplanationDialog(activity)
            // False tells the caller not to continue startup yet. The result is only known once
            // the user acts on the dialog, and each path from that dialog either leaves for system
            // settings or finishes the task.
            return false
        }
        return true
    }

    /**
     * 顯示權限說明對話框
     */
    private fun showPermissionExplanationDialog(activity: Activity) {
        try {
            val builder = AlertDialog.Builder(activity)
            // Not cancelable, so back presses and outside taps cannot dismiss it, and the user
            // must choose Allow or Exit.
            builder.setTitle(R.string.permission_request_title)
                .setMessage(R.string.battery_permission_message)
                .setPositiveButton(R.string.allow) { _, _ ->
                    requestBatteryOptimization(activity)
                }
                .setNegativeButton(R.string.exit) { _, _ ->
                    activity.finishAffinity()
                }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            Logger.log("顯示權限說明對話框失敗: ${e.message}")
            // 即使對話框顯示失敗，也要退出應用程序
            activity.finishAffinity()
        }
    }

    /**
     * 申請電池優化權限
     */
    private fun requestBatteryOptimization(activity: Activity) {
        try {
            val intent = Intent().apply {
                action = android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                data = Uri.parse("package:${activity.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Any exception here, such as no activity handling the request action, falls back to
            // the guidance dialog.
            activity.startActivity(intent)
        } catch (e: Exception) {
            Logger.log("請求電池優化權限失敗: ${e.message}")
            // 如果直接請求權限失敗，顯示替代方案
            showSettingsGuidanceDialog(activity)
        }
    }

    /**
     * 顯示替代的設置指南對話框
     */
    private fun showSettingsGuidanceDialog(activity: Activity) {
        try {
            AlertDialog.Builder(activity)
                .setTitle(R.string.settings_guidance_title)
                .setMessage(R.string.battery_settings_guidance_message)
                .setPositiveButton(R.string.understand) { _, _ ->
                    // 嘗試打開系統設置
                    try {
                        // The finally block exits whether or not settings opened, so the user
                        // comes back by relaunching and is checked again.
                        val settingsIntent = Intent(android.provider.Settings.ACTION_SETTINGS)
                        activity.startActivity(settingsIntent)
                    } catch (e: Exception) {
                        Logger.log("打開系統設置失敗: ${e.message}")
                    } finally {
                        // 無論設置是否成功，都退出應用程序
                        activity.finishAffinity()
                    }
                }
                .setNegativeButton(R.string.exit) { _, _ ->
                    activity.finishAffinity()
                }
                .setCancelable(false)
                .show()
        } catch (e: Exception) {
            Logger.log("顯示設置指南對話框失敗: ${e.message}")
            // 如果連指南對話框都顯示失敗，直接退出應用程序
            activity.finishAffinity()
        }
    }

    /**
     * 檢查電池優化權限是否已禁用
     */
    fun isBatteryOptimizationDisabled(context: Context): Boolean {
        // Inverse of shouldCheckPermissions: below API 23 the app counts as exempt.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        } else true
    }

    /**
     * 重置權限狀態
     */
    fun reset() {
        try {
            // If initialize never ran, accessing the lateinit property throws, and reset only logs
            // the failure.
            prefs.edit().clear().apply()
        } catch (e: Exception) {
            Logger.log("重置權限狀態失敗: ${e.message}")
        }
    }

    /**
     * 獲取權限狀態信息
     */
    fun getPermissionStatus(context: Context): String {
        return "電池優化權限: " + if (isBatteryOptimizationDisabled(context)) "已禁用" else "未禁用"
    }
}
