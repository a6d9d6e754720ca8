/*
 * Suspending step that just forces DomainManager to refresh its domain list.
 */
package com.fennolio.global_android.web

import com.fennolio.global_android.domain.DomainManager

class PerformFullDomainCheckForceUpdate(
    private val manager: DomainManager
) {
    suspend fun invoke() {
        manager.forceUpdateDomainList()
    }
}
