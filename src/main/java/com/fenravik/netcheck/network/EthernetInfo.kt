/*
 * Describes Ethernet link state, speed, duplex and interface, defaulting to unknown or null.
 */
package com.fenravik.netcheck.network

data class EthernetInfo(
    val state: String = "unknown",
    val linkMbps: Int? = null,
    val duplex: String = "unknown",
    val interfaceName: String? = null,
)
