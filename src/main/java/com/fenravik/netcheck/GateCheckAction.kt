/*
 * Gives the screen a no-argument callback that launches runGateCheck in the given scope, passing
 * it the four state holders it updates.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableState

import com.fenravik.netcheck.network.SubscriberLookup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GateCheckAction(
    private val scope: CoroutineScope,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
) : () -> Unit {
        /**
         * Returns at once, and each call starts a separate coroutine.
         */
        override fun invoke() { scope.launch { runGateCheck(gateChecking, subscriber, gateOk, gateIp) } }
    }
