/*
 * Handles a domain found reachable during a manual switch, passing it to
 * PerformFullDomainCheckSwitch on the main thread.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager
import com.fennolio.global_android.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DomainDetectionCallback(
    private val handler: WebViewErrorHandler,
    private val currentDomain: String,
    private val manager: DomainManager
) : (String) -> Unit {

    override fun invoke(domain: String) {
        Logger.log("✅ 手動切換找到可用域名: $domain")
        handler.scope.launch(Dispatchers.Main) {
            // A new instance is built for each found domain, using the current domain captured
            // when this callback was created.
            PerformFullDomainCheckSwitch(handler, currentDomain, domain, manager).invoke()
        }
    }

}
