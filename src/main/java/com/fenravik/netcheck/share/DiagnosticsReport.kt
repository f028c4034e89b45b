package com.fenravik.netcheck.share

import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.PingResult
import com.fenravik.netcheck.network.SiteResult
import com.fenravik.netcheck.network.TraceHop
import com.fenravik.netcheck.network.TrafficLoad
import com.fenravik.netcheck.network.Verdict
import com.fenravik.netcheck.network.WifiInfo

/**
 * Снимок диагностики: собирает все замеры в одном объекте с чистыми данными.
 */
data class DiagnosticsReport(
    val brandName: String,
    val ip: String?,
    /** Публичный IP. */
    val publicIp: String?,
    val vpn: String?,
    val inFenraVikNetwork: Boolean,
    val downloadMbps: Double?,
    val uploadMbps: Double?,
    val ping: List<PingResult>,
    val sites: List<SiteResult>,
    val wifi: WifiInfo?,
    val contract: String? = null,
    /** Договор определён по IP. */
    val contractByIp: Boolean = false,
    val television: String? = null,
    val errors: List<String> = emptyList(),
    /** Общий вывод по сети; null — вывода нет. */
    val verdict: Verdict? = null,
    val gateway: PingResult? = null,
    val unloadedPingMs: Double? = null,
    val loadedPingMs: Double? = null,
    val dns: DnsResult? = null,
    val traceTarget: String? = null,
    val trace: List<TraceHop> = emptyList(),
    val device: DeviceInfo? = null,
    /** Фоновый трафик; null — нет данных. */
    val backgroundTraffic: TrafficLoad? = null,
)
