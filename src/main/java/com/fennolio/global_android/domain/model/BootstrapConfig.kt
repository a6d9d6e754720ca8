/*
 * Turns a JSON bootstrap payload into an immutable config record and checks whether that record is
 * usable. fromJson reads the domain and endpoint arrays, the numeric version and update time, and
 * three optional text fields. It drops empty entries and treats the literal text "null" as absent.
 * Any parse exception gives null instead of a config. isValid runs during parsing only for
 * logging, so a caller holding a non-null result must still call it.
 */
package com.fennolio.global_android.domain.model

import android.util.Log
import org.json.JSONObject

/**
 * Bootstrap 配置資料模型
 */
data class BootstrapConfig(
    val version: Long,
    val updateTime: Long,
    val environment: String?,
    val tenantCode: String?,
    val domains: List<String>,
    val apiEndpoints: List<String>?,
    val emergencyNotice: String?
) {
    companion object {
        private const val TAG = "BootstrapConfig"

        /**
         * 從 JSON 字串解析 Bootstrap 配置
         */
        fun fromJson(jsonString: String): BootstrapConfig? {
            // Malformed input or any other exception inside this block is caught below, so callers
            // see null as the single failure signal.
            return try {
                Log.d(TAG, "開始解析 Bootstrap JSON...")
                val json = JSONObject(jsonString)

                val domainsArray = json.optJSONArray("domains")
                val domains = mutableListOf<String>()
                if (domainsArray != null) {
                    for (i in 0 until domainsArray.length()) {
                        val domain = domainsArray.optString(i)
                        // Empty strings are skipped, so a domains array of ["a", ""] yields a list
                        // with one domain.
                        if (domain.isNotEmpty()) {
                            domains.add(domain)
                        }
                    }
                }
                Log.d(TAG, "解析到 ${domains.size} 個域名")

                val apiEndpointsArray = json.optJSONArray("apiEndpoints")
                // A missing or empty array gives null rather than an empty list, but an array
                // holding only empty strings still gives an empty list.
                val apiEndpoints = if (apiEndpointsArray != null && apiEndpointsArray.length() > 0) {
                    val endpoints = mutableListOf<String>()
                    for (i in 0 until apiEndpointsArray.length()) {
                        val endpoint = apiEndpointsArray.optString(i)
                        if (endpoint.isNotEmpty()) {
                            endpoints.add(endpoint)
                        }
                    }
                    endpoints
                } else null

                // A missing or non-numeric version falls back to 0, which isValid rejects.
                val version = json.optLong("version", 0)
                val updateTime = json.optLong("updateTime", 0)
                val environmentStr = json.optString("environment", "")
                // Both an empty value and the literal text "null" map to null.
                val environment = if (environmentStr.isNotEmpty() && environmentStr != "null") environmentStr else null

                val tenantCodeStr = json.optString("tenantCode", "")
                val tenantCode = if (tenantCodeStr.isNotEmpty() && tenantCodeStr != "null") tenantCodeStr else null

                val emergencyNoticeStr = json.optString("emergencyNotice", "")
                val emergencyNotice = if (emergencyNoticeStr.isNotEmpty() && emergencyNoticeStr != "null") emergencyNoticeStr else null

                Log.d(TAG, "解析結果: version=$version, domains=${domains.size}, tenantCode=$tenantCode")

                val config = BootstrapConfig(
                    version = version,
                    updateTime = updateTime,
                    environment = environment,
                    tenantCode = tenantCode,
                    domains = domains,
                    apiEndpoints = apiEndpoints,
                    emergencyNotice = emergencyNotice
                )
                // The validity result is only logged, and the config is returned whether it is
                // valid or not.
                Log.d(TAG, "配置驗證: isValid=${config.isValid()}")
                config
            } catch (e: Exception) {
                Log.e(TAG, "❌ Bootstrap JSON 解析失敗: ${e.message}", e)
                null
            }
        }
    }

    /**
     * 驗證配置是否有效
     */
    fun isValid(): Boolean {
        // Version 3 with no domains is invalid, and so is version 0 with two domains.
        val valid = domains.isNotEmpty() && version > 0
        if (!valid) {
            Log.w(TAG, "配置無效: domains.size=${domains.size}, version=$version")
        }
        return valid
    }
}
