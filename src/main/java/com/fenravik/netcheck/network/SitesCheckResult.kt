/*
 * Bundles the site results of a whole check with a flag marking whether it was cancelled.
 */
package com.fenravik.netcheck.network

data class SitesCheckResult(
    val results: List<SiteResult>,
    val cancelled: Boolean,
)
