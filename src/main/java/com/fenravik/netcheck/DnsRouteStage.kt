/*
 * Runs the DNS and route check as a suspendable stage: one NetworkTools.checkDnsRoute call fills
 * the DNS and trace-hop states and appends its errors to the shared list.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.TraceHop

internal class DnsRouteStage(
    private val context: Context,
    private val errors: MutableList<String>,
    private val dnsResult: MutableState<DnsResult?>,
    private val traceHops: MutableState<List<TraceHop>>,
    private val stageStates: MutableState<Map<String, StageState>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = NetworkTools.checkDnsRoute(context)
        dnsResult.value = result.dns
        traceHops.value = result.trace
        errors.addAll(result.errors)
        // Only a failure touches stageStates; with no errors the "dnsroute" entry keeps whatever
        // value it already had.
        if (result.errors.isNotEmpty()) {
            setStage(stageStates, "dnsroute", StageState.ERROR)
        }
    }
}
