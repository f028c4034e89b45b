/*
 * Pairs an optional gateway ping result with the list of server ping results.
 */
package com.fenravik.netcheck.network

data class PingAllResult(
    val gateway: PingResult?,
    val servers: List<PingResult>,
)
