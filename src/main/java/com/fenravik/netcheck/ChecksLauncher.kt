/*
 * Builds the click handler that starts the full network check run. The returned lambda captures
 * all the Compose state, the context and the history store. Each time it is invoked, it launches a
 * new coroutine in the given scope and hands everything to runChecks, which does the actual work
 * and fills in the results. The checksAllowed and isBusy flags are passed through unchanged for
 * runChecks to act on.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.IpInfo
import com.fenravik.netcheck.network.PingResult
import com.fenravik.netcheck.network.SiteCancellation
import com.fenravik.netcheck.network.SiteResult
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SpeedResult
import com.fenravik.netcheck.network.SubscriberLookup
import com.fenravik.netcheck.network.TraceHop
import com.fenravik.netcheck.network.TrafficLoad
import com.fenravik.netcheck.network.TvResult
import com.fenravik.netcheck.network.Verdict
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.share.DiagnosticsReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The argument order here differs from the parameter order: scope is passed again between ipInfo
 * and routerIpChecking. Any added or reordered parameter must be mirrored in both lists, or two
 * states of the same type can be swapped without a compile error. The launched Job is not
 * returned, so a single run can only be cancelled through the scope itself.
 */
fun checksLauncher(
    scope: CoroutineScope,
    checksAllowed: Boolean,
    isBusy: MutableState<Boolean>,
    siteResults: MutableState<List<SiteResult>>,
    pingResults: MutableState<List<PingResult>>,
    gatewayPing: MutableState<PingResult?>,
    dnsResult: MutableState<DnsResult?>,
    traceHops: MutableState<List<TraceHop>>,
    wifiInfo: MutableState<WifiInfo?>,
    speedResult: MutableState<SpeedResult?>,
    speedProgress: MutableState<SpeedProgress?>,
    tvResult: MutableState<TvResult?>,
    trafficLoad: MutableState<TrafficLoad?>,
    stageStates: MutableState<Map<String, StageState>>,
    verdict: MutableState<Verdict?>,
    lastReport: MutableState<DiagnosticsReport?>,
    dashStatus: MutableState<String?>,
    gateChecking: MutableState<Boolean>,
    subscriber: MutableState<SubscriberLookup?>,
    gateOk: MutableState<Boolean>,
    gateIp: MutableState<String?>,
    contract: MutableState<String>,
    ipInfo: MutableState<IpInfo?>,
    routerIpChecking: MutableState<Boolean>,
    routerIp: MutableState<String?>,
    context: Context,
    history: HistoryStore,
    sitesCancellation: MutableState<SiteCancellation?>,
    sitesCancelled: MutableState<Boolean>,
    sitesCancelRequested: MutableState<Boolean>,
    sitesError: MutableState<String?>,
    sitesProgress: MutableState<String?>,
    tvStatus: MutableState<String>,
    historyVersion: MutableIntState,
): () -> Unit = {
    scope.launch { runChecks(
        checksAllowed, isBusy, siteResults, pingResults, gatewayPing, dnsResult,
        traceHops, wifiInfo, speedResult, speedProgress, tvResult, trafficLoad,
        stageStates, verdict, lastReport, dashStatus, gateChecking, subscriber,
        gateOk, gateIp, contract, ipInfo, scope, routerIpChecking, routerIp,
        context, history, sitesCancellation, sitesCancelled,
        sitesCancelRequested, sitesError, sitesProgress, tvStatus,
        historyVersion,
    ) }
}
