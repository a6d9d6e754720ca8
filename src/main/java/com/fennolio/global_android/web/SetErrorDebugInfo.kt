/*
 * Non-suspending variant that hands an already collected debug string to the error page's
 * __setDebugInfo, if the page defines it.
 */
package com.fennolio.global_android.web

import org.json.JSONObject

@Suppress("unused")
internal fun setErrorDebugInfo(
    handler: WebViewErrorHandler,
    debugInfo: String
) {
    val escapedDebugInfo = JSONObject.quote(debugInfo)
    handler.webViewManager.evaluateJavascript(
        "if(window.__setDebugInfo){window.__setDebugInfo($escapedDebugInfo);}"
    )
}
