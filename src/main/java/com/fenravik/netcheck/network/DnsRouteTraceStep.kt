package com.fenravik.netcheck.network

// Trace route step of the DNS/route test.
internal class DnsRouteTraceStep : suspend () -> List<TraceHop> {
    /**
     * Returns the hops as produced; this step does no filtering or ordering.
     */
    override suspend fun invoke(): List<TraceHop> =
        NetworkTools.traceRoute()
}
