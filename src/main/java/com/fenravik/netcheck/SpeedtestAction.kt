/*
 * Runs a speed test in the given coroutine scope and mirrors its course in screen state. Before
 * the run it marks the screen busy and clears progress, error and traffic-load state, and during
 * the run the callbacks push traffic load and progress into state. On success the result is stored
 * and a summary is written to history. On failure the error message is shown and the access gate
 * is checked again. Either way, busy and progress are reset and the history version is bumped.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SpeedResult
import com.fenravik.netcheck.network.SubscriberLookup
import com.fenravik.netcheck.network.TrafficLoad
import com.fenravik.netcheck.network.description
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SpeedtestAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val speedProgress: MutableState<SpeedProgress?>,
    private val speedError: MutableState<String?>,
    private val trafficLoad: MutableState<TrafficLoad?>,
    private val speedResult: MutableState<SpeedResult?>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val historyVersion: MutableIntState,
) : () -> Unit {
        override fun invoke() {
                scope.launch {
                    isBusy.value = true
                    speedProgress.value = null
                    speedError.value = null
                    trafficLoad.value = null
                    try {
                        val res = NetworkTools.runSpeedtest(
                            context = context,
                            onTrafficLoad = { trafficLoad.value = it },
                            onProgress = { speedProgress.value = it },
                        )
                        speedResult.value = res
                        speedProgress.value = null
                        // For example, 52.34 down and 10.06 up give "↓ 52.3 Мбит/с, ↑ 10.1
                        // Мбит/с". The pre-test load note is appended only when backgroundTraffic
                        // is non-null.
                        history.add(
                            "speedtest",
                            "↓ %.1f Мбит/с, ↑ %.1f Мбит/с".format(res.downloadMbps, res.uploadMbps) +
                                (res.backgroundTraffic?.let { "; нагрузка до замера: ${it.description()}" } ?: ""),
                        )
                    } catch (e: Exception) {
                        speedError.value = e.message
                        // A failed speedtest may mean the access gate is closed; re-check it
                        runGateCheck(
                            gateChecking = gateChecking,
                            subscriber = subscriber,
                            gateOk = gateOk,
                            gateIp = gateIp,
                        )
                    } finally {
                        isBusy.value = false
                        speedProgress.value = null
                        // The counter is bumped on success and failure alike, so anything keyed on
                        // it sees a change after every run.
                        historyVersion.intValue++
                    }
                }
            }
}
