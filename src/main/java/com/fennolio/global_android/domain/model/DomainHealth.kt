package com.fennolio.global_android.domain.model

/**
 * 域名健康狀態模型
 */
data class DomainHealth(
    val domain: String,
    var speed: Double? = null,
    var isResolved: Boolean = false,
    var resolvedCNAME: String? = null,
    var resolvedIP: String? = null,
    var isValidCNAME: Boolean = false,
    var lastChecked: Long = System.currentTimeMillis(),
    var ttl: Int? = null
)
