/*
 * Forwards full-check progress, index and total, to the checking page.
 */
package com.fennolio.global_android.web

class PerformFullDomainCheckProgress(
    private val handler: WebViewErrorHandler
) {
    fun invoke(i: Int, total: Int) {
        handler.showCheckingPage(i, total)
    }
}
