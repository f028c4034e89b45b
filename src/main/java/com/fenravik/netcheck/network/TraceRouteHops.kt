/*
 * Probes every hop concurrently and returns them in their original order.
 */
package com.fenravik.netcheck.network

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun probeAllHops(hops: List<TraceHop>): List<TraceHop> = coroutineScope {
    hops.map { hop -> async { probeHop(hop) } }.awaitAll()
}
