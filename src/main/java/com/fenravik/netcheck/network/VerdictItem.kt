/*
 * One finding: its own severity level plus the text shown.
 */
package com.fenravik.netcheck.network

data class VerdictItem(
    val level: VerdictLevel,
    val text: String,
)
