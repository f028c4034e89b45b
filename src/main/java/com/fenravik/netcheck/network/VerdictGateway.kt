/*
 * Names the gateway host with nullable average milliseconds and loss percent.
 */
package com.fenravik.netcheck.network

data class VerdictGateway(
    val host: String,
    val avgMs: Double?,
    val lossPercent: Double?,
)
