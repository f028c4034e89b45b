/*
 * Pairs an overall severity level and title with individual findings.
 */
package com.fenravik.netcheck.network

data class Verdict(
    val level: VerdictLevel,
    val title: String,
    val items: List<VerdictItem>,
)
