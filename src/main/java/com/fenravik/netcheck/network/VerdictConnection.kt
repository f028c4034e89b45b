/*
 * Holds link type plus optional signal in dBm or percent, band, link rate and Ethernet details.
 */
package com.fenravik.netcheck.network

/**
 * Every field except type defaults to null.
 */
data class VerdictConnection(
    val type: String,
    val signalDbm: Int? = null,
    val signalPercent: Int? = null, // Сигнал в процентах.
    val band: String? = null,
    val linkMbps: Double? = null,
    val ethernet: EthernetInfo? = null,
)
