/*
 * Turns the results of a diagnostics run into plain values for other code: a VerdictInput for the
 * verdict, a one-line ping summary for history, and a DeviceInfo snapshot. buildVerdictInput maps
 * each nullable result to its Verdict counterpart, leaving that field null when the result is
 * missing, and always sets inNetwork to true. pingHistorySummary puts the gateway first, then the
 * servers, and rounds each average to whole milliseconds. collectDeviceInfo reads Build,
 * BuildConfig and the local interfaces on every call.
 */
package com.fenravik.netcheck

import android.os.Build
import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.PingResult
import com.fenravik.netcheck.network.SiteResult
import com.fenravik.netcheck.network.SpeedResult
import com.fenravik.netcheck.network.VerdictConnection
import com.fenravik.netcheck.network.VerdictDns
import com.fenravik.netcheck.network.VerdictGateway
import com.fenravik.netcheck.network.VerdictInput
import com.fenravik.netcheck.network.VerdictPing
import com.fenravik.netcheck.network.VerdictSite
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.share.DeviceInfo
import kotlin.math.roundToLong

/**
 * Verdict input of a run that passed the gate. The operator ping is the first of
 * AppConfig.pingTargets, the target the speed test's loaded ping also uses.
 */
fun buildVerdictInput(
    vpn: String?,
    wifiInfo: WifiInfo?,
    gatewayPing: PingResult?,
    pingResults: List<PingResult>,
    speedResult: SpeedResult?,
    dnsResult: DnsResult?,
    siteResults: List<SiteResult>,
): VerdictInput = VerdictInput(
    inNetwork = true,
    vpn = vpn,
    connection = wifiInfo?.let {
        // Link speed prefers the Wi-Fi link speed and falls back to the Ethernet link rate; for
        // example, a null Wi-Fi speed with a 100 Mbps cable gives 100.0, and both null leave it
        // null.
        VerdictConnection(
            it.connectionType, it.signalDbm, it.signalPercent, it.band,
            (it.linkSpeedMbps ?: it.ethernet?.linkMbps)?.toDouble(), it.ethernet,
        )
    },
    gateway = gatewayPing?.let { VerdictGateway(it.host, it.stats?.avgMs, it.stats?.lossPercent) },
    operatorPing = pingResults.firstOrNull { it.id == AppConfig.pingTargets.first().id }
        ?.let { VerdictPing(it.stats?.avgMs, it.stats?.lossPercent) },
    loadedPingMs = speedResult?.loadedPingMs,
    dns = dnsResult?.let { VerdictDns(it.avgMs, it.failed, it.total) },
    sites = siteResults.map { VerdictSite(it.name, it.ok) },
    backgroundTraffic = speedResult?.backgroundTraffic,
)

/** One history line for the ping stage, e.g. "Ваш роутер: 2 мс; Сервер №1: 14 мс". */
fun pingHistorySummary(gateway: PingResult?, servers: List<PingResult>): String =
    (listOfNotNull(gateway) + servers).joinToString("; ") { p ->
        "${p.name}: ${p.stats?.avgMs?.let { "${it.roundToLong()} мс" } ?: "нет ответа"}"
    }.ifEmpty { "Нет данных" }

/**
 * localIp is the address of the first interface NetworkTools lists, or null when it lists none;
 * nothing is cached, so each call reads the values again.
 */
fun collectDeviceInfo(): DeviceInfo = DeviceInfo(
    osVersion = "Android ${Build.VERSION.RELEASE}",
    model = "${Build.MANUFACTURER} ${Build.MODEL}",
    appVersion = BuildConfig.VERSION_NAME,
    localIp = NetworkTools.getLocalInterfaces().firstOrNull()?.address,
)
