/*
 * Runs one speed test, streams traffic load and progress into Compose state, stores the result and
 * logs a summary to history; ping results must already be filled in for the unloaded ping to be
 * passed.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.PingResult
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SpeedResult
import com.fenravik.netcheck.network.TrafficLoad
import com.fenravik.netcheck.network.description

/**
 * Пинг без нагрузки берётся как среднее по первой цели из
 * AppConfig.pingTargets, если она есть в последних результатах пинга.
 */
suspend fun speedtestJob(
    context: Context,
    pingResults: MutableState<List<PingResult>>,
    trafficLoad: MutableState<TrafficLoad?>,
    speedProgress: MutableState<SpeedProgress?>,
    speedResult: MutableState<SpeedResult?>,
    history: HistoryStore,
) {
    // pingTargets must not be empty, because first() throws on an empty collection; if no ping
    // result matches, the test gets a null unloaded ping.
    val abonentPing = pingResults.value.firstOrNull { it.id == AppConfig.pingTargets.first().id }
    speedResult.value = NetworkTools.runSpeedtest(
        context = context,
        unloadedPingMs = abonentPing?.stats?.avgMs,
        onTrafficLoad = trafficLoadCollector(trafficLoad),
        onProgress = speedProgressUpdater(speedProgress),
    )
    // Progress is cleared once the test returns, whether or not a result came back.
    speedProgress.value = null
    speedResult.value?.let { result ->
        val bg = result.backgroundTraffic
            ?.let { "; нагрузка до замера: ${it.description()}" }
            ?: ""
        // With default locale formatting, 87.26 and 12.4 give "↓ 87.3 Мбит/с, ↑ 12.4 Мбит/с",
        // followed by the background load note when one is present.
        history.add(
            "speedtest",
            "↓ %.1f Мбит/с, ↑ %.1f Мбит/с".format(result.downloadMbps, result.uploadMbps) + bg,
        )
    }
}
