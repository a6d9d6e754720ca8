/*
 * Passes detection progress, index and total, straight to the handler's checking page.
 */
package com.fennolio.global_android.web

class HandleDomainErrorDetectionProgress(
    private val handler: WebViewErrorHandler
) {
    /**
     * 說明：顯示檢測進度。
     * English: Showing progress.
     */
    fun invoke(i: Int, total: Int) {
        handler.showCheckingPage(i, total)
    }
}
