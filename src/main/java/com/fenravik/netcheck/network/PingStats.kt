/*
 * avg, min and max are null with zero samples; jitter needs at least two.
 */
package com.fenravik.netcheck.network

data class PingStats(
    val avgMs: Double?,
    val minMs: Double?,
    val maxMs: Double?,
    val jitterMs: Double?,
    val lossPercent: Double?,
    val samples: Int,
)
