package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.IpInfo
import com.fenravik.netcheck.network.LocalInterface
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
import kotlinx.coroutines.coroutineScope

/** Full diagnostics; the arguments follow DiagnosticsRunner's constructor. */
suspend fun runChecks(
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
    scope: CoroutineScope,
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
) = DiagnosticsRunner(
    checksAllowed, isBusy, siteResults, pingResults, gatewayPing, dnsResult,
    traceHops, wifiInfo, speedResult, speedProgress, tvResult, trafficLoad,
    stageStates, verdict, lastReport, dashStatus, gateChecking, subscriber,
    gateOk, gateIp, contract, ipInfo, scope, routerIpChecking, routerIp,
    context, history, sitesCancellation, sitesCancelled,
    sitesCancelRequested, sitesError, sitesProgress, tvStatus,
    historyVersion,
).runDiagnostics()

/** Connection check; the arguments follow ConnectionCheck's constructor. */
suspend fun runConnectionCheck(
    history: HistoryStore,
    isBusy: MutableState<Boolean>,
    connectionError: MutableState<String?>,
    ipInfo: MutableState<IpInfo?>,
    localIfaces: MutableState<List<LocalInterface>>,
    gateChecking: MutableState<Boolean>,
    subscriber: MutableState<SubscriberLookup?>,
    gateOk: MutableState<Boolean>,
    gateIp: MutableState<String?>,
    scope: CoroutineScope,
    routerIpChecking: MutableState<Boolean>,
    routerIp: MutableState<String?>,
    speedProgress: MutableState<SpeedProgress?>,
    historyVersion: MutableIntState,
) = coroutineScope(
    ConnectionCheck(
        history, isBusy, connectionError, ipInfo, localIfaces, gateChecking, subscriber,
        gateOk, gateIp, scope, routerIpChecking, routerIp, speedProgress, historyVersion,
    ),
)
