/*
 * Runs the television check behind an in-progress status, then shows and logs the result
 * description; failures are also added to the caller's shared errors list and stage map.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.TvResult
import com.fenravik.netcheck.network.checkTelevision

suspend fun televisionCheckJob(
    history: HistoryStore,
    errors: MutableList<String>,
    tvStatus: MutableState<String>,
    tvResult: MutableState<TvResult?>,
    stageStates: MutableState<Map<String, StageState>>,
) {
    tvStatus.value = "Проверяем СТС и обновление эфира… При сбое проверим НТВ."
    tvResult.value = checkTelevision()
    tvStatus.value = tvResult.value!!.description()
    history.add("television", tvStatus.value)
    // A null ok counts as a failure; a successful check leaves the tv stage unchanged.
    if (tvResult.value?.ok != true) {
        errors.add("Телевидение: ${tvStatus.value}")
        setStage(stageStates, "tv", StageState.ERROR)
    }
}
