package com.fenravik.netcheck.network

/** One playlist segment: its absolute URL and duration in seconds. */
data class TvSegment(val url: String, val duration: Double)
