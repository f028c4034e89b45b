package com.fenravik.netcheck.network

/** Публичный IP и геоданные. */
data class IpInfo(
    val ip: String?,
    val city: String?,
    val region: String?,
    val country: String?,
    val org: String?,
    val timezone: String?,
    val error: String? = null,
)
