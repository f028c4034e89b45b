/*
 * Runs one television check: runGateCheck must pass before checkTelevision is called, and the
 * result's description is then shown and saved to history. Progress and results are written into
 * the shared MutableState objects passed in.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.SubscriberLookup
import com.fenravik.netcheck.network.TvResult
import com.fenravik.netcheck.network.checkTelevision

class TvCheck(
    private val checksAllowed: Boolean,
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val tvStatus: MutableState<String>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val tvResult: MutableState<TvResult?>
) {
    suspend fun run() {
        if (!checksAllowed) return
        // A call made while another run holds the busy flag returns at once.
        if (isBusy.value) return
        isBusy.value = true
        tvStatus.value = "Проверяем СТС и обновление эфира… При сбое проверим НТВ."
        try {
            if (!runGateCheck(gateChecking, subscriber, gateOk, gateIp)) {
                tvStatus.value = "Проверка ТВ недоступна: устройство не в сети NordLink."
                return
            }
            tvResult.value = checkTelevision()
            tvStatus.value = tvResult.value!!.description()
            history.add("television", tvStatus.value)
        } finally {
            // This runs on the early return and on exceptions, so the flag never stays set.
            isBusy.value = false
        }
    }
}
