/*
 * Traces the route to a host using single pings with a growing TTL, then fills in missing hop
 * times.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import kotlinx.coroutines.CoroutineScope

internal class TraceRouteTask(
    private val host: String,
) : suspend (CoroutineScope) -> List<TraceHop> {

    override suspend fun invoke(scope: CoroutineScope): List<TraceHop> {
        val hops = mutableListOf<TraceHop>()
        // Single pings with a growing TTL reveal the route hop by hop.
        for (ttl in 1..AppConfig.traceMaxHops) {
            val probe = try {
                parseTraceProbe(NetworkTools.runPing("-c", "1", "-W", "1", "-t", ttl.toString(), host))
            } catch (e: Exception) {
                // Any failed probe ends the whole trace with an error, and the hops gathered so
                // far are discarded.
                throw IllegalStateException("Не удалось выполнить трассировку: ${e.message}", e)
            }
            hops += TraceHop(ttl, probe.ip, probe.ms)
            // The trace stops when the probe reports the target was reached, or when the replying
            // IP equals host as written, which can match when host is an address.
            if (probe.reached || probe.ip == host) break
        }
        return probeAllHops(hops)
    }
}
