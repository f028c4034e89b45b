/*
 * Holds one site-check progress snapshot: a site name, its index out of total, and results.
 */
package com.fenravik.netcheck.network

data class SiteProgress(
    val name: String,
    val index: Int,
    val total: Int,
    val results: List<SiteResult>,
)
