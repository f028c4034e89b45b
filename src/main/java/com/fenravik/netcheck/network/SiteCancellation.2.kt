package com.fenravik.netcheck.network

import com.fenravik.netcheck.TestSite

/**
 * Runs checks in list order and returns whatever finished; cancellation ends the run early rather
 * than failing it.
 */
suspend fun runSiteChecks(
    sites: List<TestSite>,
    cancellation: SiteCancellation,
    access: suspend () -> Unit,
    check: suspend (TestSite) -> SiteResult,
    progress: suspend (SiteProgress) -> Unit,
): SitesCheckResult {
    val profile = mutableListOf<SiteResult>()
    var wasCancelled = false
    try {
        cancellation.check()
        access()

        // Each site reports progress twice: before its check with the prior results, then after
        // with its own result added.
        for ((index, site) in sites.withIndex()) {
            cancellation.check()
            progress(
                SiteProgress(
                    name = site.name,
                    index = index + 1,
                    total = sites.size,
                    results = profile.toList(),
                ),
            )

            cancellation.check()
            val result = check(site)
            // A result that completes after cancellation is dropped, so the profile only holds
            // sites finished before it.
            cancellation.check()
            profile += result
            progress(
                SiteProgress(
                    name = site.name,
                    index = index + 1,
                    total = sites.size,
                    results = profile.toList(),
                ),
            )
        }
    } catch (cancelled: SiteCheckCancelled) {
        // Results collected before cancellation are still returned
        wasCancelled = true
    }

    return SitesCheckResult(
        results = profile.toList(),
        cancelled = wasCancelled,
    )
}
