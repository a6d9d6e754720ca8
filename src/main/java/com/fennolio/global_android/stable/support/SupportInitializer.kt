/*
 * Keeps the support list held by SupportService fresh in the background and logs each outcome. One
 * instance per process, built from the application context, owns a single IO coroutine scope.
 * initialize runs one update and then logs how many lines are available. scheduleRefresh starts a
 * loop that repeats the update after every interval. cleanup cancels the scope, which stops those
 * jobs, and then cleans up the service.
 */
package com.fennolio.global_android.stable.support

import android.content.Context
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 客服服務初始化器
 */
class SupportInitializer private constructor(private val context: Context) {
    
    private val supportService = SupportService.getInstance(context)
    /**
     * SupervisorJob keeps a failing job from cancelling the scope and the other jobs in it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    companion object {
        @Volatile
        private var INSTANCE: SupportInitializer? = null
        
        fun getInstance(context: Context): SupportInitializer {
            // The volatile read skips the lock once the instance is set. The second check inside
            // the lock stops two threads from each creating an instance.
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton does not hold on to a
                // caller's Activity.
                INSTANCE ?: SupportInitializer(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * 初始化客服服務
     * 在後台異步執行
     */
    fun initialize() {
        Logger.log("開始初始化客服服務")
        
        // initialize returns at once. Any exception thrown inside the job is logged instead of
        // crashing the app.
        scope.launch {
            try {
                // 嘗試從網絡更新客服列表
                val networkUpdateSuccess = supportService.updateSupportListInBackground()
                
                if (networkUpdateSuccess) {
                    Logger.log("客服服務初始化完成，成功更新客服列表")
                } else {
                    Logger.log("客服服務初始化：網絡更新失敗，將使用本地緩存或預設列表")
                }
                
                // 無論網絡更新是否成功，都讀取當前客服列表
                val availableSupports = supportService.getSupportList()
                Logger.log("當前可用客服線路共 ${availableSupports.size} 個")
                
            } catch (e: Exception) {
                Logger.log("客服服務初始化失敗: ${e.message}")
            }
        }
    }
    
    /**
     * 定期刷新客服列表
     */
    fun scheduleRefresh(intervalHours: Long = 6) {
        scope.launch {
            // When the scope is cancelled, delay throws a CancellationException. It is caught and
            // logged below, then isActive is false and the loop ends.
            while (isActive) {
                try {
                    // The loop waits before each refresh, so the first refresh comes one full
                    // interval later. The default of 6 hours is 21,600,000 ms.
                    delay(intervalHours * 60 * 60 * 1000) // 轉換為毫秒
                    
                    Logger.log("定期刷新客服列表")
                    val updateSuccess = supportService.updateSupportListInBackground()
                    
                    if (updateSuccess) {
                        Logger.log("客服列表定期刷新成功")
                    } else {
                        Logger.log("客服列表定期刷新失敗，繼續使用緩存")
                    }
                    
                } catch (e: Exception) {
                    Logger.log("定期刷新客服列表失敗: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 清理資源
     */
    fun cleanup() {
        // The scope is cancelled first, so the loops stop starting refreshes before the service is
        // cleaned up.
        scope.cancel()
        supportService.cleanup()
    }
}
