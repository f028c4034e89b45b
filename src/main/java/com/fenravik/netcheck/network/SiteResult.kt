/*
 * Records one site request's outcome; unless passed, finalUrl copies url and loadComplete copies
 * ok, while error, stage and timeoutMs stay null.
 */
package com.fenravik.netcheck.network

data class SiteResult(
    val id: String,
    val name: String,
    val url: String,
    val ok: Boolean,
    val status: Int?,
    val ttfbMs: Long?,
    val totalMs: Long,
    val error: String? = null,
    val stage: String? = null,
    val finalUrl: String = url,
    val loadComplete: Boolean = ok,
    val timeoutMs: Int? = null,
)
