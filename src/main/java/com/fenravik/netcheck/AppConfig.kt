package com.fenravik.netcheck

import androidx.compose.ui.graphics.Color

/**
 * App-wide configuration values.
 */
object AppConfig {

    const val brandName = "NetProvider"
    const val brandTagline = "Проверка интернет-соединения"

    /**
     * ARGB literals: the leading FF makes each colour fully opaque.
     */
    val primaryColor = Color(0xFF0B4FC4)
    val primaryColorDark = Color(0xFF063EAE)
    val brandAccentColor = Color(0xFFE5104A)
    val successColor = Color(0xFF00B894)
    val dangerColor = Color(0xFFE5484D)
    val warningColor = Color(0xFFF5A524)

    /**
     * Number of echo requests sent to each entry of pingTargets.
     */
    const val pingCount = 10
    /**
     * Must not exceed pingCount when used as a subset of the same run; 7 of 10 here.
     */
    const val loadedPingCount = 7
    /**
     * Plain HTTP to a private LAN address, so it is reachable only inside that network; its own
     * shorter timeout applies. This and the settings below read a JVM system property first
     * (netcheck.*), so a test machine can point them at itself.
     */
    val routerIpUrl: String get() = System.getProperty("netcheck.routerIpUrl", "http://10.2.1.98:8088/ip")
    const val ipInfoUrl = "https://ipinfo.io/json"
    const val operatorIpUrl = "https://speedtest.provider.example/backend/getIP.php"
    /** Speed-test endpoints. */
    const val speedtestDownloadUrl = "https://speedtest.provider.example/backend/garbage.php"
    const val speedtestUploadUrl = "https://speedtest.provider.example/backend/empty.php"
    /** Streams used for download measurement. */
    const val speedtestDownloadStreams = 4
    /** Streams used for upload measurement. */
    const val speedtestUploadStreams = 3
    /** Duration (ms) of a speed measurement. */
    const val speedtestDurationMs = 8000L
    /** Warm-up period (ms) of the speed test. */
    const val speedtestWarmupMs = 1000L
    /** Size of each chunk pulled from garbage.php during download. */
    const val speedtestDownloadChunkMB = 25
    /** Size of each payload sent to empty.php during upload. */
    const val speedtestUploadChunkBytes = 10_000_000L // 10 MB

    const val subscriberLookupUrl = "https://pay.provider.example/api/payment/account"
    const val updateManifestUrl = "https://updates.provider.example/android/latest.json"
    val fenravikNetworkCidr: String get() = System.getProperty("netcheck.networkCidr", "203.0.113.0/24")
    /** The ping program. */
    val pingProgram: String get() = System.getProperty("netcheck.ping", "/system/bin/ping")
    /**
     * Upper bound on hops probed by the trace before it stops.
     */
    const val traceMaxHops = 15
    const val supportPhone = "+7 (000) 000-00-00"
    const val requestTimeoutMs = 8000
    /**
     * Lower than requestTimeoutMs, so a missing router endpoint fails after 3 s instead of 8 s.
     */
    const val routerIpTimeoutMs = 3000

    val pingTargets get() = listOf(
        PingTarget("op-1", "Сервер NetProvider №1", pingHost(0, "203.0.113.8")),
        PingTarget("op-2", "Сервер NetProvider №2", pingHost(1, "77.88.8.8")),
        PingTarget("op-3", "Сервер NetProvider №3", pingHost(2, "8.8.8.8"))
    )

    /** Hosts from netcheck.pingHosts (comma-separated, in pingTargets' order). */
    private fun pingHost(index: Int, default: String): String =
        System.getProperty("netcheck.pingHosts")?.split(',')?.getOrNull(index)?.trim() ?: default

    val testSites = listOf(
        TestSite("site-operator", "Сайт NetProvider", "https://provider.example"),
        TestSite("site-yandex", "Яндекс", "https://ya.ru"),
        TestSite("site-google", "Google", "https://www.google.com"),
        TestSite("site-vk", "VK", "https://vk.com"),
        TestSite("site-selectel", "Selectel", "https://selectel.ru")
    )

    val dnsTestHosts = listOf("ya.ru", "vk.com", "provider.example")

    /**
     * Reuses TestSite; the url points to an HLS playlist instead of a web page.
     */
    val tvChannels = listOf(
        TestSite("tv-sts", "СТС", "https://hls.provider.example/streaming/sts/16/g2500/playlist.m3u8"),
        TestSite("tv-ntv", "НТВ", "https://hls.provider.example/streaming/ntv/16/gvh1w/playlist.m3u8")
    )
}
