package com.fenravik.netcheck.network

/** First and last video PTS (90 kHz) found in a transport-stream segment. */
data class TvMedia(val firstPts: Long, val lastPts: Long)
