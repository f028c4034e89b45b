/*
 * Starts a site check on the stored scope when invoked as a plain callback. Inside the launched
 * coroutine it gathers site results and logs to history how many passed. On failure it stores the
 * error message and runs the gate check instead. A finally block resets the busy flag and speed
 * progress and bumps the history version on every outcome, including cancellation.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.SiteCancellation
import com.fenravik.netcheck.network.SiteResult
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SubscriberLookup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SitesCheckAction(
    private val scope: CoroutineScope,
    private val checksAllowed: Boolean,
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val sitesError: MutableState<String?>,
    private val sitesCancellation: MutableState<SiteCancellation?>,
    private val sitesCancelled: MutableState<Boolean>,
    private val sitesCancelRequested: MutableState<Boolean>,
    private val siteResults: MutableState<List<SiteResult>>,
    private val sitesProgress: MutableState<String?>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val speedProgress: MutableState<SpeedProgress?>,
    private val historyVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Skipped while another check runs or when checks are not allowed.
            if (isBusy.value || !checksAllowed) return@launch
            // Set only after the guard passes, so a skipped invoke leaves the error and busy state
            // untouched.
            isBusy.value = true
            sitesError.value = null
            try {
                collectSites(sitesCancellation, sitesCancelled, sitesCancelRequested, siteResults, sitesError, sitesProgress)
                // Counted after collection, so a cancelled run logs partial totals: 3 passing of 5
                // gives "Проверено сайтов: 3/5", or "Отменено, проверено: 3/5" when sitesCancelled
                // is true.
                val ok = siteResults.value.count { it.ok }
                history.add(
                    "sites",
                    (if (sitesCancelled.value) "Отменено, проверено" else "Проверено сайтов") + ": " +
                        "$ok/${siteResults.value.size}"
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not stored as a sites error.
                throw e
            } catch (e: Exception) {
                sitesError.value = e.message
                // Runs only on the failure path and before cleanup; no history entry is written
                // for a failed run.
                runGateCheck(gateChecking, subscriber, gateOk, gateIp)
            } finally {
                isBusy.value = false
                speedProgress.value = null
                historyVersion.intValue++
            }
        }
    }
}
