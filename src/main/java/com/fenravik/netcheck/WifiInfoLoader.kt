/*
 * Reads current network info into shared state, then builds a one-line summary and adds it to
 * history under "wifi".
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.network.describeEthernet

class WifiInfoLoader(
    private val context: Context,
    private val history: HistoryStore,
    private val wifiInfo: MutableState<WifiInfo?>
) {
    suspend fun run() {
        wifiInfo.value = NetworkTools.getWifiInfo(context)
        // Ethernet links use describeEthernet; other links show SSID and signal, e.g. "Wi-Fi: —%"
        // when both are null.
        val value = wifiInfo.value.let { info ->
            if (info == null) "Нет данных"
            else if (info.connectionType == "ethernet") describeEthernet(info.ethernet) ?: "Нет данных" else "${info.ssid ?: "Wi-Fi"}: ${info.signalPercent ?: "—"}%"
        }
        history.add("wifi", value)
    }
}
