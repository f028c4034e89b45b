/*
 * Wraps clearing the history store as a no-argument callback.
 */
package com.fenravik.netcheck

import androidx.compose.runtime.MutableIntState

import com.fenravik.netcheck.data.HistoryStore

class ClearHistoryAction(
    private val history: HistoryStore,
    private val historyVersion: MutableIntState,
) : () -> Unit {
        override fun invoke() {
            // Bumping historyVersion after clearing makes observers re-read the emptied store.
            history.clear(); historyVersion.intValue++
        }
    }
