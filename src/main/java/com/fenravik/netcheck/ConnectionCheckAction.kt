package com.fenravik.netcheck

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.IpInfo
import com.fenravik.netcheck.network.LocalInterface
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SubscriberLookup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the state holders that runConnectionCheck updates, so the screen can hold one
 * no-argument callback.
 */
class ConnectionCheckAction(
    private val scope: CoroutineScope,
    private val history: HistoryStore,
    private val isBusy: MutableState<Boolean>,
    private val connectionError: MutableState<String?>,
    private val ipInfo: MutableState<IpInfo?>,
    private val localIfaces: MutableState<List<LocalInterface>>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val routerIpChecking: MutableState<Boolean>,
    private val routerIp: MutableState<String?>,
    private val speedProgress: MutableState<SpeedProgress?>,
    private val historyVersion: MutableIntState,
) : () -> Unit {
        override fun invoke() {
            // Each call launches a new coroutine and returns at once. Arguments are positional and
            // must follow runConnectionCheck's parameter order, with scope tenth so runConnectionCheck
            // can launch more work.
            scope.launch { runConnectionCheck(history, isBusy, connectionError, ipInfo, localIfaces, gateChecking, subscriber, gateOk, gateIp, scope, routerIpChecking, routerIp, speedProgress, historyVersion) }
        }
    }
