/*
 * Wraps a progress state in a callback that overwrites it with each reported SpeedProgress.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.SpeedProgress

fun speedProgressUpdater(
    speedProgress: MutableState<SpeedProgress?>,
): (SpeedProgress) -> Unit = { p -> speedProgress.value = p }
