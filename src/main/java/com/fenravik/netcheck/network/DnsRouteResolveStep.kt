package com.fenravik.netcheck.network

import android.content.Context

// DNS resolution step of the DNS/route test.
internal class DnsRouteResolveStep(
    private val context: Context,
) : suspend () -> DnsResult {
    /**
     * Resolution depends on the supplied Context; the step adds no timeout of its own.
     */
    override suspend fun invoke(): DnsResult =
        NetworkTools.resolveDns(context)
}
