/*
 * Runs the site checks through collectSites, which gets the cancellation, progress, result and
 * error states, then turns the outcome into a history entry and, if the run was cancelled, an
 * error and a failed "sites" stage.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.SiteCancellation
import com.fenravik.netcheck.network.SiteResult

internal class SitesStage(
    private val history: HistoryStore,
    private val errors: MutableList<String>,
    private val sitesCancellation: MutableState<SiteCancellation?>,
    private val sitesCancelled: MutableState<Boolean>,
    private val sitesCancelRequested: MutableState<Boolean>,
    private val siteResults: MutableState<List<SiteResult>>,
    private val sitesError: MutableState<String?>,
    private val sitesProgress: MutableState<String?>,
    private val stageStates: MutableState<Map<String, StageState>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        collectSites(
            sitesCancellation,
            sitesCancelled,
            sitesCancelRequested,
            siteResults,
            sitesError,
            sitesProgress
        )

        // The entry is the ok count over the result list size; for example, 4 results with 3 ok
        // gives "Проверено сайтов: 3/4".
        val ok = siteResults.value.count { it.ok }
        val prefix = if (sitesCancelled.value) "Отменено, проверено" else "Проверено сайтов"
        history.add("sites", "$prefix: $ok/${siteResults.value.size}")
        // A cancelled run is added to the errors and marks the stage failed, not left looking like
        // a partial success.
        if (sitesCancelled.value) {
            errors.add("Сайты: проверка отменена пользователем; непроверенные сайты не оценивались")
            setStage(stageStates, "sites", StageState.ERROR)
        }
    }
}
