/*
 * Holds the result of a DNS lookup: an optional CNAME and its TTL.
 */
package com.fennolio.global_android.stable.domain

data class DnsResult(val cname: String?, val ttl: Int)
