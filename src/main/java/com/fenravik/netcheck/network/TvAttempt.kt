/*
 * Holds the outcome of one TV stream check and renders it as a Russian-language status line.
 */
package com.fenravik.netcheck.network

import java.util.Locale

data class TvAttempt(
    val name: String,
    val ok: Boolean,
    val stage: String = "",
    val error: String? = null,
    val bytes: Int = 0,
    val firstDataMs: Long = 0,
    val observedMs: Long = 0
) {
    /**
     * Success divides bytes by 1,048,576 (2,097,152 gives 2.00 MB) and milliseconds by 1000, in
     * US-locale decimals; failure shows only stage and error, so a null error prints "null".
     */
    fun description(): String = if (ok) "$name: ТВ-поток поступает; первый фрагмент $firstDataMs мс; " +
        "получено ${"%.2f".format(Locale.US, bytes / 1_048_576.0)} МБ; наблюдение ${"%.1f".format(Locale.US, observedMs / 1000.0)} с; " +
        "эфир продолжается." else "$name: $stage — $error"
}
