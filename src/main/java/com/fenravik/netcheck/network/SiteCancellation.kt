package com.fenravik.netcheck.network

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
     * Checks after storing so a cancel racing with attach still disconnects this connection.
     */
    fun attach(conn: HttpURLConnection) {
        connection.set(conn)
        if (cancelled) {
            conn.disconnect()
            throw SiteCheckCancelled()
        }
    }

    fun detach(conn: HttpURLConnection) {
        // Clears only if still current, so a newer connection is kept.
        connection.compareAndSet(conn, null)
    }

    fun cancel() {
        stopped.set(true)
        // Disconnect errors are ignored; cancellation must not throw.
        runCatching { connection.getAndSet(null)?.disconnect() }
    }
}
