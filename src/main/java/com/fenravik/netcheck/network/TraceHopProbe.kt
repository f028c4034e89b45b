package com.fenravik.netcheck.network

// Hops that answered without a round-trip time get one extra ping to fill it in.
internal suspend fun probeHop(hop: TraceHop): TraceHop =
    if (hop.ip == null || hop.ms != null) {
        hop
    } else {
        hop.copy(
            ms = runCatching {
                // A failed ping leaves ms null instead of failing the whole trace.
                NetworkTools.pingHost(hop.ip, 1, 1).avgMs
            }.getOrNull()
        )
    }
