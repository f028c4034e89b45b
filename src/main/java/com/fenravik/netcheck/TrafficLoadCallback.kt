/*
 * Publishes each traffic-load sample to Compose state; unlike the speed callback, it suspends and
 * moves to Dispatchers.Main for the write.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.TrafficLoad
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class TrafficLoadCallback(
    private val trafficLoad: MutableState<TrafficLoad?>
) : suspend (TrafficLoad) -> Unit {
    override suspend fun invoke(value: TrafficLoad) {
        // Compose state is updated on the main thread
        withContext(Dispatchers.Main) {
            trafficLoad.value = value
        }
    }
}
