/*
 * Lets a site-check run be stopped from another thread: a flag is set and the one attached HTTP
 * connection is disconnected so a blocked request ends. runSiteChecks checks the flag around every
 * stage and turns SiteCheckCancelled into a partial result instead of an error.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.TestSite
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class SiteCancellation {
    private val stopped = AtomicBoolean(false)
    private val connection = AtomicReference<HttpURLConnection?>(null)

    val cancelled: Boolean get() = stopped.get()

    fun check() {
        if (cancelled) throw SiteCheckCancelled()
    }

    /**
     * The connection is stored before the flag is read, so a concurrent cancel either finds it and
     * disconnects it, or has already set the flag and this call disconnects it and throws.
     */
    fun attach(conn: HttpURLConnection) {
        connection.set(conn)
        if (cancelled) {
            conn.disconnect()
            throw SiteCheckCancelled()
        }
    }

    fun detach(conn: HttpURLConnection) {
        // Clears the slot only if it still holds this connection, so a newer attached one is kept.
        connection.compareAndSet(conn, null)
    }

    fun cancel() {
        stopped.set(true)
        runCatching { connection.getAndSet(null)?.disconnect() }
    }
}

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

        for ((index, site) in sites.withIndex()) {
            cancellation.check()
            // Progress is reported twice per site, before the check with earlier results and after
            // it with the new one; index counts from 1.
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
            // A result that arrives after cancellation is dropped: with three sites, a cancel
            // during the second check returns one result with cancelled set.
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
