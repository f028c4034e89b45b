package com.fenravik.netcheck.network

/** Результат сетевого гейта. */
data class NetworkGateResult(
    val ok: Boolean,
    val ip: String?,
    val cidr: String,
)
