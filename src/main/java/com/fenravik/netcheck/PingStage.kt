/*
 * Pings the gateway and the servers as a suspendable stage, publishes both results to Compose
 * state and records one summary line in history.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.PingResult

internal class PingStage(
    private val context: Context,
    private val history: HistoryStore,
    private val gatewayPing: MutableState<PingResult?>,
    private val pingResults: MutableState<List<PingResult>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val pingAll = NetworkTools.pingWithGateway(context)
        gatewayPing.value = pingAll.gateway
        pingResults.value = pingAll.servers

        // The summary reads back the state values assigned just above, so it reflects this run's
        // gateway and server results.
        history.add("ping", pingHistorySummary(gatewayPing.value, pingResults.value))
    }
}
