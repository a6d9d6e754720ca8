package com.fennolio.global_android.domain.model

/**
 * Bootstrap 結果密封類
 * 表示 Bootstrap 請求的三種可能結果
 */
sealed class BootstrapResult {
    /** 成功獲取遠端配置 */
    data class Success(val config: BootstrapConfig, val source: String) : BootstrapResult()
    /** 使用 fallback 域名 */
    data class Fallback(val domains: List<String>, val reason: String) : BootstrapResult()
    /** 完全失敗，無可用域名 */
    data class Failure(val error: String) : BootstrapResult()
}
