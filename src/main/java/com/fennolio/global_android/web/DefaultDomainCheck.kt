/*
 * Loads the default domain by running the full domain check.
 */
package com.fennolio.global_android.web

internal suspend fun WebViewErrorHandler.loadDefaultDomain() {
    performFullDomainCheck()
}
