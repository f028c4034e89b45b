package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.SubscriberLookup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Checks that the operator server sees the device inside the provider's network and, when it
 * does, looks up the subscriber's account. Returns whether the device is inside.
 */
suspend fun runGateCheck(
    gateChecking: MutableState<Boolean>,
    subscriber: MutableState<SubscriberLookup?>,
    gateOk: MutableState<Boolean>,
    gateIp: MutableState<String?>,
): Boolean {
    gateChecking.value = true
    try {
        // A failed request counts as being outside the network.
        val gate = try {
            NetworkTools.checkNetworkGate()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        gateOk.value = gate?.ok == true
        gateIp.value = gate?.ip
        if (gateOk.value) {
            // "checking" lets subscriberDescription say the lookup is under way.
            subscriber.value = SubscriberLookup("checking")
            subscriber.value = NetworkTools.lookupSubscriber()
        }
        return gateOk.value
    } finally {
        gateChecking.value = false
    }
}

/** Asks the operator for the router's address in the background; null when that fails. */
fun fetchRouterIp(
    scope: CoroutineScope,
    routerIpChecking: MutableState<Boolean>,
    routerIp: MutableState<String?>,
) {
    scope.launch {
        routerIpChecking.value = true
        try {
            routerIp.value = NetworkTools.getRouterIpFromOperator()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            routerIp.value = null
        } finally {
            routerIpChecking.value = false
        }
    }
}
