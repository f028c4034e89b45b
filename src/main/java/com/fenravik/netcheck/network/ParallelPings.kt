/*
 * Pings the optional gateway and every target at once in the caller's scope, then gathers all
 * results into one PingAllResult.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.PingTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Пингует шлюз и хосты из [targets] параллельно.
 *
 * Если [gatewayHost] == null - шлюз не пингуется.
 */
internal class ParallelPings(
    private val gatewayHost: String?,
    private val targets: List<PingTarget>
) : suspend (CoroutineScope) -> PingAllResult {
    override suspend fun invoke(scope: CoroutineScope): PingAllResult {
        val gateway = gatewayHost?.let { host -> scope.async { NetworkTools.pingOne(GATEWAY_PING_ID, GATEWAY_PING_NAME, host) } }
        val servers = targets.map { t -> scope.async { NetworkTools.pingOne(t.id, t.name, t.host) } }
        // Every async starts before any await, so the wait is about the slowest ping rather than
        // the sum.
        return PingAllResult(gateway = gateway?.await(), servers = servers.awaitAll())
    }
}
