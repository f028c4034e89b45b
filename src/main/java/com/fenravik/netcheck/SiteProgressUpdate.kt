/*
 * Applies one site-check progress report to screen state: the status line shows index, total and
 * site name, and the results list is replaced.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.SiteProgress
import com.fenravik.netcheck.network.SiteResult
import kotlinx.coroutines.CoroutineScope

internal class SiteProgressUpdate(
    private val progress: SiteProgress,
    private val sitesCancelRequested: MutableState<Boolean>,
    private val sitesProgress: MutableState<String?>,
    private val siteResults: MutableState<List<SiteResult>>,
) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
                    // After cancellation is requested the status text stops changing, but results
                    // keep updating.
                    if (!sitesCancelRequested.value) {
                        sitesProgress.value = "Проверяем ${progress.index}/${progress.total}: ${progress.name}"
                    }
                    siteResults.value = progress.results
                }
}
