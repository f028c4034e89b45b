/*
 * Exports the history as CSV text through shareCsv when invoked.
 */
package com.fenravik.netcheck

import android.content.Context

import com.fenravik.netcheck.data.HistoryStore

class ShareCsvAction(
    private val context: Context,
    private val history: HistoryStore,
) : () -> Unit {
        override fun invoke() {
            // The CSV is built on each call, so it reflects the current history.
            shareCsv(context, history.toCsv())
        }
    }
