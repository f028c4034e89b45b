package com.fenravik.netcheck.network

/**
 * Outcome of the TV check: the attempt per channel tried, and the reason when none passed.
 */
data class TvResult(
    val ok: Boolean,
    val attempts: List<TvAttempt>,
    val message: String? = null,
) {
    /** The passing channel's description (it is the last attempt), or why the check failed. */
    fun description(): String = if (ok) attempts.last().description() else message.orEmpty()
}
