package com.fenravik.netcheck

import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.SubscriberLookup
import com.fenravik.netcheck.network.TvResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TvCheckAction(
    private val scope: CoroutineScope,
    private val checksAllowed: Boolean,
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val tvStatus: MutableState<String>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val tvResult: MutableState<TvResult?>
) : () -> Unit {
    /**
     * Each call launches a new TvCheck in scope. All runs share the same MutableState
     * objects, so a run in progress makes later ones return early.
     */
    override fun invoke() {
        scope.launch {
            TvCheck(
                checksAllowed,
                history,
                isBusy,
                tvStatus,
                gateChecking,
                subscriber,
                gateOk,
                gateIp,
                tvResult
            ).run()
        }
    }
}
