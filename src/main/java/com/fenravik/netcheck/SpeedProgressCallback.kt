/*
 * Forwards each speed-test progress report into Compose state by direct assignment, with no thread
 * switch.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.SpeedProgress

internal class SpeedProgressCallback(
    private val speedProgress: MutableState<SpeedProgress?>
) : (SpeedProgress) -> Unit {
    override fun invoke(p: SpeedProgress) {
        speedProgress.value = p
    }
}
