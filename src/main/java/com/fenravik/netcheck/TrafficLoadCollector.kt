/*
 * Builds a suspending callback that writes each TrafficLoad to state on the main dispatcher, so
 * the caller suspends until the write is done.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.TrafficLoad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun trafficLoadCollector(
    trafficLoad: MutableState<TrafficLoad?>,
): suspend (TrafficLoad) -> Unit = { load ->
    withContext(Dispatchers.Main) {
        trafficLoad.value = load
    }
}
