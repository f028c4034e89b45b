/*
 * Runs a speed test that first reports a "traffic" stage, measures background traffic and passes
 * it to onTrafficLoad. It then downloads while pinging the first ping target in parallel, and
 * uploads after that. The loaded ping is awaited before the upload starts, so it overlaps only the
 * download. The unloaded ping comes from the constructor, or from a 5-probe ping after the upload
 * if that value is null.
 */
package com.fenravik.netcheck.network

import android.content.Context

import com.fenravik.netcheck.AppConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Speedtest: сначала замер фонового трафика, потом загрузка и выгрузка. */
internal class SpeedtestTask(
    private val onProgress: (SpeedProgress) -> Unit,
    private val context: Context,
    private val onTrafficLoad: suspend (TrafficLoad) -> Unit,
    private val unloadedPingMs: Double?,
) : suspend (CoroutineScope) -> SpeedResult {
    override suspend fun invoke(scope: CoroutineScope): SpeedResult {
        NetworkTools.assertNetworkGate()
        onProgress(SpeedProgress("traffic", 0f, 0.0))
        val backgroundTraffic = measureTraffic(context)
        onTrafficLoad(backgroundTraffic)

        // first() throws if pingTargets is empty.
        val target = AppConfig.pingTargets.first().host
        return coroutineScope {
            // Пинг под нагрузкой (параллельно с загрузкой)
            val loadedPingDeferred = async {
                // runCatching turns a failed ping into null, so the error does not cancel the
                // scope or the download.
                runCatching { NetworkTools.pingHost(target, count = AppConfig.loadedPingCount) }.getOrNull()?.avgMs
            }
            val downloadMbps = NetworkTools.speedtestDownload(onProgress)
            val loadedPingMs = loadedPingDeferred.await()
            val uploadMbps = NetworkTools.speedtestUpload(onProgress)
            val pingMs = unloadedPingMs
                ?: runCatching { NetworkTools.pingHost(target, count = 5).avgMs }
                    .getOrNull()
            SpeedResult(
                downloadMbps = downloadMbps,
                uploadMbps = uploadMbps,
                pingMs = pingMs,
                loadedPingMs = loadedPingMs,
                backgroundTraffic = backgroundTraffic,
            )
        }
    }
}
