package com.fenravik.netcheck.network

/**
 * Traffic rates in megabits per second; available false leaves the other fields at defaults.
 */
data class TrafficLoad(
    val available: Boolean,
    val interfaceName: String? = null,
    val scope: String = "interface",
    val rxMbps: Double? = null,
    val txMbps: Double? = null,
    val sampleMs: Long? = null,
    val busy: Boolean = false,
    val error: String? = null
)
