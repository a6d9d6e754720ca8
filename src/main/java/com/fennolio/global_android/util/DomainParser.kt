package com.fennolio.global_android.util

import com.fennolio.global_android.service.ApiService

/**
 * 從 Bootstrap 配置取得備用域名列表
 */
class DomainParser private constructor() {

    companion object {
        @Volatile
        private var instance: DomainParser? = null

        fun getInstance(): DomainParser = instance ?: synchronized(this) {
            instance ?: DomainParser().also { instance = it }
        }
    }

    /** The domains of the tenant's bootstrap config; empty without a tenant code or a valid config. */
    suspend fun fetchDomainsFromBootstrap(): List<String> {
        val apiService = ApiService()
        val tenantCode = apiService.getTenantCodeFromAssets()
        if (tenantCode.isEmpty()) return emptyList()
        return apiService.fetchFromBootstrap(tenantCode)
    }
}
