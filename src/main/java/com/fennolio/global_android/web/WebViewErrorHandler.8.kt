package com.fennolio.global_android.web

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

/**
 * Parsing des erreurs WebView.
 */
class WebViewErrorHandler(private val context: Context, private val analyticsService: AnalyticsService) {

    sealed class ErrorType {
        object NetworkError : ErrorType()
        object SSL : ErrorType()
        object ProtocolError : ErrorType()
        object NoInternetConnection : ErrorType()
        object ConnectionTimeout : ErrorType()
        object ConnectionRefused : ErrorType()
        object ConnectionReset : ErrorType()
        object HostNotFound : ErrorType()
        object DnsError : ErrorType()
        object EmptyResponse : ErrorType()
        data class HttpError(val code: Int) : ErrorType()
        data class Other(val description: String) : ErrorType()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Records
    private data class ApiErrorRecord(
        var consecutiveErrors: Int = 0,
        var lastErrorTime: Long = 0L,
        var lastUrl: String = ""
    )
    private val apiErrorMap = ConcurrentHashMap<String, ApiErrorRecord>()

    // Maps a WebView error description to an ErrorType; the first matching rule wins.
    private fun parseError(description: String?): ErrorType {
        // A null description maps to Other("Unknown error").
        if (description == null) return ErrorType.Other("Unknown error")
        return when {
            description.contains("ERR_CONNECTION_RESET") ||
                    description.contains("ERR_CONNECTION_REFUSED") -> ErrorType.ConnectionRefused
            // Checked before the DNS and SSL rules, so any description containing "timeout" in any
            // case becomes ConnectionTimeout, even if it also names a DNS or SSL failure.
            description.contains("ERR_CONNECTION_TIMED_OUT") ||
                    description.contains("ERR_CONNECTION_CLOSED") ||
                    description.contains("timeout", true) -> ErrorType.ConnectionTimeout
            description.contains("ERR_INTERNET_DISCONNECTED") ||
                    description.contains("ERR_NETWORK_CHANGED") ||
                    description.contains("ERR_NETWORK_DOWN") -> ErrorType.NoInternetConnection
            description.contains("ERR_NAME_NOT_RESOLVED") ||
                    description.contains("dns", true) ||
                    description.contains("ERR_NAME_RESOLUTION_FAILED") ||
                    description.contains("unknown host", true) -> ErrorType.DnsError
            description.contains("ERR_HOST_NOT_FOUND") -> ErrorType.HostNotFound
            description.contains("SSL", true) || description.contains("certificate", true) -> ErrorType.SSL
            description.contains("ERR_HTTP2_PROTOCOL_ERROR") || description.contains("PROTOCOL_ERROR") -> ErrorType.ProtocolError
            description.contains("ERR_EMPTY_RESPONSE") -> ErrorType.EmptyResponse
            // "HTTP Error: 404" gives HttpError(404), while "HTTP Error: abc" gives Other with the
            // full text. Only the text after the first colon is parsed.
            description.startsWith("HTTP Error:", ignoreCase = true) -> {
                val codeStr = description.substringAfter(":").trim()
                val code = codeStr.toIntOrNull()
                if (code != null) ErrorType.HttpError(code) else ErrorType.Other(description)
            }
            // Broad net::ERR_ fallback; it must stay after the specific rules, which it would
            // otherwise shadow.
            description.contains("ERR_NETWORK_IO_SUSPENDED") ||
                    description.contains("ERR_NETWORK_") ||
                    description.contains("net::ERR_") -> ErrorType.NetworkError
            else -> ErrorType.Other(description)
        }
    }

    // --- cleanup ---
    fun cleanup() {
        apiErrorMap.clear()
        // Cancels running jobs but not the scope itself, so the scope can still launch work after
        // cleanup.
        scope.coroutineContext.cancelChildren()
    }

    // --- verification du nom d'hote SSL ---
    class SSLPinningVerifier : HostnameVerifier {
        override fun verify(hostname: String, session: SSLSession): Boolean {
            // Delegates to the platform's default hostname verification.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }
}
