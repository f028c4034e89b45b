/*
 * Gathers network diagnostics: ping runs through an external program, gateway, interface and
 * connection type come from ConnectivityManager, Wi-Fi details from WifiManager, and the heavier
 * checks sit in task objects. Each entry point that uses a task passes it to withContext on
 * Dispatchers.IO, so the task's invoke runs off the caller's thread with a CoroutineScope
 * receiver. Gateway, interface and connection-type lookups all start from physicalNetwork, which
 * prefers a non-VPN network over the active one. getWifiInfo runs the network gate check first and
 * returns Wi-Fi details only if it passes.
 */
package com.fenravik.netcheck.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import com.fenravik.netcheck.AppConfig
import com.fenravik.netcheck.PingTarget
import com.fenravik.netcheck.TestSite
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val GATEWAY_PING_ID = "gateway"
const val GATEWAY_PING_NAME = "Ваш роутер"

/** Сетевые проверки. */
object NetworkTools {

    // Блок данных для upload-теста, заполненный символом 'a'.
    internal val uploadChunk = ByteArray(262144) { 97 }

    /**
     * Merges stderr into stdout, so ping's error text also reaches the parsers. The whole output
     * is read before waitFor, which drains the pipe so the child is not left waiting on a full
     * buffer; the exit code is ignored and the output is returned either way.
     */
    internal fun runPing(vararg args: String): String {
        val process = ProcessBuilder(AppConfig.pingProgram, *args)
            .redirectErrorStream(true)
            .start()
        val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
        process.waitFor()
        return output
    }

    /**
     * The default timeout is 5 seconds and the count comes from AppConfig; probeHop calls this
     * with count 1 and timeout 1 for a single quick sample.
     */
    suspend fun pingHost(host: String, count: Int = AppConfig.pingCount, timeoutSec: Int = 5): PingStats =
        withContext(Dispatchers.IO, PingHostTask(count, timeoutSec, host))

    /**
     * Any Exception from pingHost becomes a PingResult with null stats and the exception's message
     * as error, so one bad host does not abort a list of pings.
     */
    internal suspend fun pingOne(id: String, name: String, host: String): PingResult =
        try {
            PingResult(id, name, host, pingHost(host))
        } catch (e: Exception) {
            PingResult(id, name, host, null, e.message)
        }

    suspend fun pingWithGateway(
        context: Context,
        targets: List<PingTarget> = AppConfig.pingTargets,
    ): PingAllResult = withContext(Dispatchers.IO, PingWithGatewayTask(context, targets))

    /**
     * Uses applicationContext and a safe cast, so an unavailable or unexpected service gives null;
     * every caller below treats that null as no data.
     */
    internal fun connectivity(context: Context): ConnectivityManager? =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /**
     * Example: the active network is a VPN, so the scan returns the first non-VPN network with
     * INTERNET capability; if none qualifies it falls back to the active network, VPN or not, and
     * returns null only when there is no active network either.
     */
    internal fun physicalNetwork(cm: ConnectivityManager): Network? {
        val active = cm.activeNetwork
        val activeCaps = active?.let { cm.getNetworkCapabilities(it) }
        // If the active network's capabilities are unavailable, the comparison with true still
        // passes and the active network is used as is.
        if (active != null && activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true) {
            return active
        }

        return cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps != null &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } ?: active
    }

    private fun gatewayOf(cm: ConnectivityManager, network: Network?): String? {
        if (network == null) return null
        val props = cm.getLinkProperties(network) ?: return null
        val routes = props.routes ?: return null
        return routes
            .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address && !it.gateway!!.isAnyLocalAddress }
            ?.gateway
            ?.hostAddress
    }

    /** IP шлюза из физической сети (не через VPN). */
    fun getDefaultGateway(context: Context): String? {
        val cm = connectivity(context) ?: return null
        return try {
            // Falls back to the active network when the chosen one has no usable IPv4 default
            // route; any exception from the system calls gives null.
            gatewayOf(cm, physicalNetwork(cm)) ?: gatewayOf(cm, cm.activeNetwork)
        } catch (_: Exception) {
            null
        }
    }

    /** Имя интерфейса основной сети (wlan0, rmnet_data0, …). */
    fun getTrafficInterface(context: Context): String? {
        return try {
            val cm = connectivity(context) ?: return null
            // Uses the network chosen by physicalNetwork, so with a VPN up it names the underlying
            // link whenever a non-VPN network is found.
            physicalNetwork(cm)?.let { cm.getLinkProperties(it)?.interfaceName }
        } catch (_: Exception) {
            null
        }
    }

    fun getConnectionType(context: Context): String {
        val cm = connectivity(context) ?: return "unknown"
        val caps = try {
            physicalNetwork(cm)?.let { cm.getNetworkCapabilities(it) }
        } catch (_: Exception) {
            null
        }
        // Order matters: a network with both Wi-Fi and cellular transports reports wifi, and Wi-Fi
        // wins over Ethernet; missing capabilities or any other transport give unknown.
        return when {
            caps == null -> "unknown"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "unknown"
        }
    }

    internal suspend fun resolveDns(context: Context): DnsResult =
        withContext(Dispatchers.IO, ResolveDnsTask(context))

    /**
     * Defaults to the first configured ping target, so an empty pingTargets list makes first()
     * throw NoSuchElementException.
     */
    internal suspend fun traceRoute(host: String = AppConfig.pingTargets.first().host): List<TraceHop> =
        withContext(Dispatchers.IO, TraceRouteTask(host))

    /**
     * Hands the three steps to runDnsRouteChecks in this order: network gate, DNS resolution,
     * route trace.
     */
    suspend fun checkDnsRoute(context: Context): DnsRouteCheck =
        runDnsRouteChecks(
            DnsRouteGateStep(),
            DnsRouteResolveStep(context),
            DnsRouteTraceStep(),
        )

    /**
     * With the default, newly created SiteCancellation nobody else holds a reference, so the run
     * can be stopped from outside only if the caller passes its own.
     */
    suspend fun checkSites(
        sites: List<TestSite> = AppConfig.testSites,
        cancellation: SiteCancellation = SiteCancellation(),
        progress: suspend (SiteProgress) -> Unit = {},
    ): SitesCheckResult =
        withContext(Dispatchers.IO, SitesCheckTask(sites, cancellation, progress))

    suspend fun getIpInfo(): IpInfo = withContext(Dispatchers.IO, IpInfoTask())

    suspend fun getOperatorSideIp(cancellation: SiteCancellation? = null): String? =
        withContext(Dispatchers.IO, OperatorSideIpTask(cancellation))

    suspend fun getRouterIpFromOperator(): String =
        withContext(Dispatchers.IO, RouterIpTask())

    suspend fun lookupSubscriber(): SubscriberLookup =
        withContext(Dispatchers.IO, SubscriberLookupTask())

    suspend fun checkNetworkGate(cancellation: SiteCancellation? = null): NetworkGateResult =
        withContext(Dispatchers.IO, NetworkGateTask(cancellation))

    /**
     * Coroutine cancellation and SiteCheckCancelled are rethrown unchanged so callers still see
     * them as cancellation; any other failure of the gate check is wrapped in
     * IllegalStateException with a readable message.
     */
    internal suspend fun assertNetworkGate(cancellation: SiteCancellation? = null) {
        val gate = try {
            checkNetworkGate(cancellation)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SiteCheckCancelled) {
            throw e
        } catch (e: Exception) {
            throw IllegalStateException("Доступ к серверу ExampleNet: ${e.message}", e)
        }
        // A gate check that completes but reports not ok also throws, with the configured network
        // range and the current external IP, or a placeholder when it is null, in the message.
        if (!gate.ok) {
            throw IllegalStateException(
                "Проверка недоступна: устройство не в сети ExampleNet (${AppConfig.fenravikNetworkCidr}). " +
                    "Текущий внешний IP: ${gate.ip ?: "не определён"}.",
            )
        }
    }

    /**
     * Keeps IPv4 addresses of interfaces that are up and not loopback, telling IPv4 from IPv6 by
     * the absence of ':' in the address text; an address with null text is skipped. Any exception
     * ends the scan silently and returns what was collected so far, possibly an empty list.
     */
    fun getLocalInterfaces(): List<LocalInterface> {
        val result = mutableListOf<LocalInterface>()
        try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback || !ni.isUp) continue
                for (addr in Collections.list(ni.inetAddresses)) {
                    if (addr.hostAddress?.contains(':') == false) {
                        result += LocalInterface(ni.displayName, addr.hostAddress ?: "")
                    }
                }
            }
        } catch (_: Exception) {
            // тихо
        }
        return result
    }

    /**
     * Сведения для блока «Wi‑Fi / активная сеть». SSID — через [WifiManager].
     */
    suspend fun getWifiInfo(context: Context): WifiInfo {
        // Throws before any Wi-Fi lookup when the network gate fails, so callers must expect
        // IllegalStateException here.
        assertNetworkGate()
        val connectionType = getConnectionType(context)
        // Cellular or unknown connections return a not-connected result and Ethernet goes to its
        // own task, so the code after this runs only for Wi-Fi.
        if (connectionType != "wifi" && connectionType != "ethernet") {
            return WifiInfo(connected = false, connectionType = connectionType)
        }

        if (connectionType == "ethernet") {
            return withContext(Dispatchers.IO, EthernetInfoTask(context, connectionType))
        }

        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return WifiInfo(connected = false, connectionType = connectionType)

        val conn = wm.connectionInfo
            ?: return WifiInfo(connected = false, connectionType = connectionType)

        val wifiUp = connectionType == "wifi"
        if (!wifiUp && conn.networkId == -1) {
            return WifiInfo(connected = false, connectionType = connectionType)
        }

        // Strips the surrounding quotes that readable SSIDs carry: "Home" becomes Home. A lone
        // quote character passes the first two checks but fails the length check and stays as is.
        var ssid = conn.ssid ?: ""
        if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length >= 2) {
            ssid = ssid.substring(1, ssid.length - 1)
        }

        val ssidDisplay = when {
            // The platform reports <unknown ssid> when location access is missing, so that value
            // and a blank name both show the permission hint.
            ssid == "<unknown ssid>" || ssid.isBlank() -> "Неизвестно (нет разрешения на геолокацию)"
            else -> ssid
        }

        val rssi = conn.rssi

        // RSSI вне -126..-1 считается недоступным
        val signalDbm: Int? = rssi.takeIf { it in -126..-1 }

        // With 101 levels the platform maps dBm to 0..100, used directly as a percentage; an RSSI
        // such as 0 or -127 leaves both dBm and percent null.
        val signalLevel: Int? = signalDbm?.let { WifiManager.calculateSignalLevel(it, 101) }

        // A non-positive frequency becomes null, and that null is what the band and channel
        // helpers receive.
        val freq = conn.frequency.takeIf { it > 0 }
        // From Android Q the transmit link speed is preferred, with the legacy linkSpeed used when
        // it is not positive; a speed that is not positive in the end gives null.
        val linkSpeedMbps = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> conn.txLinkSpeedMbps.takeIf { it > 0 }
                ?: conn.linkSpeed.takeIf { it > 0 }
            else -> conn.linkSpeed.takeIf { it > 0 }
        }
        return WifiInfo(
            connected = true,
            ssid = ssidDisplay,
            signalPercent = signalLevel,
            linkSpeedMbps = linkSpeedMbps,
            frequencyMhz = freq,
            connectionType = if (connectionType == "unknown") "wifi" else connectionType,
            band = wifiBandFromFrequency(freq),
            channel = wifiChannelFromFrequency(freq),
            signalDbm = signalDbm,
        )
    }

    /**
     * Shared runner for both speed phases: the phase label, stream count, progress callback and
     * per-request function go to TimedStreamsTask on the IO dispatcher, which computes the
     * returned Double.
     */
    internal suspend fun runTimedStreams(
        phase: String,
        streams: Int,
        onProgress: (SpeedProgress) -> Unit,
        oneRequest: (Long, AtomicLong, MutableSet<HttpURLConnection>) -> Unit,
    ): Double = withContext(
        Dispatchers.IO,
        TimedStreamsTask(onProgress, phase, streams, oneRequest),
    )

    /**
     * Download and upload differ only in phase name, configured stream count and the request
     * object passed to runTimedStreams.
     */
    suspend fun speedtestDownload(onProgress: (SpeedProgress) -> Unit): Double =
        runTimedStreams("download", AppConfig.speedtestDownloadStreams, onProgress, DownloadRequest)

    suspend fun speedtestUpload(onProgress: (SpeedProgress) -> Unit): Double =
        runTimedStreams("upload", AppConfig.speedtestUploadStreams, onProgress, UploadRequest)

    suspend fun runSpeedtest(
        context: Context,
        unloadedPingMs: Double? = null,
        onTrafficLoad: suspend (TrafficLoad) -> Unit = {},
        onProgress: (SpeedProgress) -> Unit,
    ): SpeedResult = withContext(
        Dispatchers.IO,
        SpeedtestTask(onProgress, context, onTrafficLoad, unloadedPingMs),
    )

}
