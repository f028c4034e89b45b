/*
 * Writes each reported update progress fraction into observable state, replacing the previous
 * value.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState

internal class UpdateProgressListener(
    private val updateProgress: MutableState<Float?>,
) : (Float) -> Unit {
        override fun invoke(progress: Float) {
            updateProgress.value = progress
        }
}
