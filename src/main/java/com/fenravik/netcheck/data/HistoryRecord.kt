/*
 * Holds one history entry: timestamp, entry type and summary text.
 */
package com.fenravik.netcheck.data

data class HistoryRecord(
    val timestamp: String,
    val type: String,
    val summary: String,
)
