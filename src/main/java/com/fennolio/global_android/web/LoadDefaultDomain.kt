/*
 * Loading the default domain just delegates to the handler's full domain check.
 */
package com.fennolio.global_android.web

internal suspend fun loadDefaultDomain(
    handler: WebViewErrorHandler
) {
    handler.performFullDomainCheck()
}
