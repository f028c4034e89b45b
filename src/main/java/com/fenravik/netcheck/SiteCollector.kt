package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.SiteCancellation
import com.fenravik.netcheck.network.SiteResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the site check with a fresh SiteCancellation, kept in sitesCancellation while it runs so
 * the cancel button can reach it, and publishes the results and whether the run was cancelled.
 */
suspend fun collectSites(
    sitesCancellation: MutableState<SiteCancellation?>,
    sitesCancelled: MutableState<Boolean>,
    sitesCancelRequested: MutableState<Boolean>,
    siteResults: MutableState<List<SiteResult>>,
    sitesError: MutableState<String?>,
    sitesProgress: MutableState<String?>,
) {
    val cancellation = SiteCancellation()
    sitesCancellation.value = cancellation
    sitesCancelled.value = false
    sitesCancelRequested.value = false
    sitesError.value = null
    siteResults.value = emptyList()
    try {
        val result = NetworkTools.checkSites(cancellation = cancellation) { progress ->
            withContext(Dispatchers.Main, SiteProgressUpdate(progress, sitesCancelRequested, sitesProgress, siteResults))
        }
        siteResults.value = result.results
        sitesCancelled.value = result.cancelled
    } finally {
        sitesProgress.value = null
        sitesCancellation.value = null
    }
}
