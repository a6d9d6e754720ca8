package com.fennolio.global_android.domain

/** 防劫持檢測的域名分類 */
enum class DomainStatus { NORMAL, HIJACKED, BLOCKED }

/** DomainDetectionHelper 對一個域名的分析結果 */
data class DomainCheckStatus(
    val domain: String,
    val status: DomainStatus,
    val finalUrl: String?,
    val hasValidContent: Boolean,
    val isRedirect: Boolean,
    val responseTime: Long,
    val errorMessage: String?
)
