/*
 * Runs a full connection check as a suspend function object. It fetches public IP info and local
 * interfaces, runs the gate check, logs the gate IP to history, then fetches the router IP,
 * writing each result into the injected Compose state holders. One finally block resets the busy
 * flag and speed progress and bumps the history version however the run ends.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.IpInfo
import com.fenravik.netcheck.network.LocalInterface
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SubscriberLookup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class ConnectionCheck(
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val connectionError: MutableState<String?>,
    private val ipInfo: MutableState<IpInfo?>,
    private val localIfaces: MutableState<List<LocalInterface>>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val scope: CoroutineScope,
    private val routerIpChecking: MutableState<Boolean>,
    private val routerIp: MutableState<String?>,
    private val speedProgress: MutableState<SpeedProgress?>,
    private val historyVersion: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        isBusy.value = true
        connectionError.value = null
        try {
            ipInfo.value = NetworkTools.getIpInfo()
            localIfaces.value = NetworkTools.getLocalInterfaces()
            // The history entry below reads gateIp only after this call, which receives that
            // state; if it is still null the entry reads "IP: —".
            runGateCheck(gateChecking, subscriber, gateOk, gateIp)
            history.add("connection", "IP: ${gateIp.value ?: "—"}")
            fetchRouterIp(scope, routerIpChecking, routerIp)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine stops rather than showing its cancellation as a
            // connection error; finally still runs.
            throw e
        } catch (e: Exception) {
            connectionError.value = e.message
        } finally {
            isBusy.value = false
            speedProgress.value = null
            // Incremented even after a failure, so readers of historyVersion reload history on
            // every outcome.
            historyVersion.intValue++
        }
    }
}
