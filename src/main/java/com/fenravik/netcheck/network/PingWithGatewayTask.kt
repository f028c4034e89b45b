/*
 * Checks the network gate, finds the default gateway, then runs ParallelPings with that gateway
 * and the targets in a new coroutine scope and returns its PingAllResult.
 */
package com.fenravik.netcheck.network

import android.content.Context

import com.fenravik.netcheck.PingTarget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Пинг целей с предварительным определением шлюза. */
internal class PingWithGatewayTask(
    private val context: Context,
    private val targets: List<PingTarget>,
) : suspend (CoroutineScope) -> PingAllResult {
    override suspend fun invoke(scope: CoroutineScope): PingAllResult {
        NetworkTools.assertNetworkGate()
        val gw = NetworkTools.getDefaultGateway(context)
        // coroutineScope returns only after every child coroutine started by ParallelPings has
        // finished.
        return coroutineScope(ParallelPings(gw, targets))
    }
}
