/*
 * Checks the current Wi-Fi or Ethernet link in a coroutine, publishes the result to wifiInfo and
 * appends a one-line summary to the history store. On failure the exception message goes to
 * wifiError and runGateCheck is called. The finally block clears isBusy, resets speedProgress and
 * bumps historyVersion whether the check succeeded or failed.
 */
package com.fenravik.netcheck

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SubscriberLookup
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.network.describeEthernet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class WifiCheckAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val wifiError: MutableState<String?>,
    private val wifiInfo: MutableState<WifiInfo?>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val speedProgress: MutableState<SpeedProgress?>,
    private val historyVersion: MutableIntState,
) : () -> Unit {
        override fun invoke() {
            scope.launch {
                // Clearing wifiError first stops an earlier failure message from showing beside
                // fresh results.
                isBusy.value = true; wifiError.value = null
                try {
                    wifiInfo.value = NetworkTools.getWifiInfo(context)
                    // Ethernet uses describeEthernet; otherwise a null ssid with signal 72 gives
                    // "Wi-Fi: 72%", and a null result records the fallback text.
                    history.add("wifi", wifiInfo.value?.let { w ->
                        if (w.connectionType == "ethernet") describeEthernet(w.ethernet)
                        else "${w.ssid ?: "Wi-Fi"}: ${w.signalPercent ?: "—"}%"
                    } ?: "Нет данных")
                } catch (e: Exception) { wifiError.value = e.message; runGateCheck(gateChecking, subscriber, gateOk, gateIp)
                } finally { isBusy.value = false; speedProgress.value = null; historyVersion.intValue++ }
            }
        }
    }
