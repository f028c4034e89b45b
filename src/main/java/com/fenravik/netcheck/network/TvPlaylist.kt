package com.fenravik.netcheck.network

/**
 * A media playlist's segments, or, for a master playlist, the variant URL to follow.
 */
data class TvPlaylist(
    val segments: List<TvSegment> = emptyList(),
    val variant: String? = null,
)
