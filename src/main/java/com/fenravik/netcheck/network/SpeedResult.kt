/*
 * Final speed test figures; both ping values may be null, and loadedPingMs and backgroundTraffic
 * default to null when omitted.
 */
package com.fenravik.netcheck.network

data class SpeedResult(
    val downloadMbps: Double,
    val uploadMbps: Double,
    val pingMs: Double?,
    val loadedPingMs: Double? = null,
    val backgroundTraffic: TrafficLoad? = null,
)
