/*
 * Holds a ping's average milliseconds and loss percent, both nullable.
 */
package com.fenravik.netcheck.network

data class VerdictPing(
    val avgMs: Double?,
    val lossPercent: Double?,
)
