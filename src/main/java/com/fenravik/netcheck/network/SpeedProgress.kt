/*
 * Reports a speed test's current phase, its percent figure and the instantaneous rate in Mbps.
 */
package com.fenravik.netcheck.network

data class SpeedProgress(
    val phase: String,
    val percent: Float,
    val instantMbps: Double,
)
