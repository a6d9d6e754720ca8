/*
 * Fallback for domain failures: it reads a tenant code through ApiService, asks the bootstrap
 * source for that tenant's domains, and then writes the list into DomainManager and the stored
 * domain JSON. It does not run detection itself; the existing domain check flow picks the list up
 * later. An empty tenant code, an empty list or any exception returns false, and true means only
 * that both updates finished.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.service.ApiService
import com.fennolio.global_android.util.Logger

/**
 * =========================
 * Bootstrap 降級策略
 * =========================
 */

/**
 * 觸發 Bootstrap 降級策略
 * 
 * 1. 從 assets 讀取租戶代碼
 * 2. 從 Bootstrap 讀取新網域列表
 * 3. 更新網域列表，交由原有的網域檢測流程處理
 * 
 * @return Boolean 是否成功啟動降級策略
 */
internal suspend fun WebViewErrorHandler.bootstrapFallback(): Boolean {
    return try {
        Logger.log("🚀 啟動 Bootstrap 降級策略...")
        
        val apiService = ApiService()
        
        // 1. 從 assets 讀取租戶代碼
        val tenantCode = apiService.getTenantCodeFromAssets()
        // An empty tenant code stops the fallback before any bootstrap request is made.
        if (tenantCode.isEmpty()) {
            Logger.log("⚠️ 無法獲取租戶代碼，Bootstrap 降級失敗")
            return false
        }
        
        Logger.log("📱 租戶代碼: $tenantCode")
        
        // 2. 從 Bootstrap 獲取新的域名列表
        val newDomains = apiService.fetchFromBootstrap(tenantCode)
        if (newDomains.isEmpty()) {
            Logger.log("⚠️ Bootstrap 返回空域名列表")
            return false
        }
        
        Logger.log("✅ Bootstrap 獲取 ${newDomains.size} 個域名: $newDomains")
        
        // 3. 不直接啟動域名檢測流程，僅更新 DomainManager 與域名 JSON，交由原有流程處理。
        DomainManager.getInstance().updateDomainsFromBootstrap(newDomains)
        apiService.updateDomainsJson(newDomains)
        Logger.log("✅ Bootstrap 域名列表已更新，交由原有檢測流程處理")
        
        true
        
    } catch (e: Exception) {
        Logger.log("❌ Bootstrap 降級策略異常: ${e.message}")
        false
    }
}
