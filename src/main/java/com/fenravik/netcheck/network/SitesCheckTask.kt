/*
 * Delegates to runSiteChecks over the given sites, supplying a gate check and a per-site response
 * check that share one SiteCancellation. Progress updates are forwarded through the supplied
 * callback, and the resulting SitesCheckResult is returned unchanged.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import com.fenravik.netcheck.TestSite
import kotlinx.coroutines.CoroutineScope

internal class SitesCheckTask(
    private val sites: List<TestSite>,
    private val cancellation: SiteCancellation,
    private val progress: suspend (SiteProgress) -> Unit,
) : suspend (CoroutineScope) -> SitesCheckResult {
    /**
     * The gate is re-asserted through the same cancellation, and each site gets AppConfig.requestTimeoutMs (8000 ms).
     */
    override suspend fun invoke(scope: CoroutineScope): SitesCheckResult = runSiteChecks(
        sites,
        cancellation,
        { NetworkTools.assertNetworkGate(cancellation) },
        { site -> checkSiteResponse(site, AppConfig.requestTimeoutMs, cancellation) },
        progress,
    )
}
