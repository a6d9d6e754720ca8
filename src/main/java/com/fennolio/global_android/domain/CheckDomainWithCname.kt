/*
 * Forwards domain and timeout to quickCheckWithCNAMEDetailed and returns its result unchanged.
 */
package com.fennolio.global_android.domain

// 简洁版 (quickCheckWithCNAMEDetailed only)
suspend fun DomainHealthChecker.checkDomainWithCname(
    domain: String,
    timeoutPerDomain: Long
): DomainHealthChecker.CheckResult {
    return quickCheckWithCNAMEDetailed(domain, timeoutPerDomain)
}
