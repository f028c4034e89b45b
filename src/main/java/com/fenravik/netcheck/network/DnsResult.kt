/*
 * Holds a DNS check outcome: servers, optional average latency, failure counts.
 */
package com.fenravik.netcheck.network

data class DnsResult(
    val servers: List<String>,
    val avgMs: Double?,
    val failed: Int,
    val total: Int,
)
