/*
 * pingOne fills stats on success, or leaves them null and puts the exception message in error.
 */
package com.fenravik.netcheck.network

data class PingResult(
    val id: String,
    val name: String,
    val host: String,
    val stats: PingStats?,
    val error: String? = null,
)
