/*
 * Holds average DNS time in milliseconds, possibly null, with failed and total counts.
 */
package com.fenravik.netcheck.network

data class VerdictDns(
    val avgMs: Double?,
    val failed: Int,
    val total: Int,
)
