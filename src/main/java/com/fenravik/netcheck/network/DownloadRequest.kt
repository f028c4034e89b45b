/*
 * Runs one download request for a speed test and feeds the shared byte counter until the body ends
 * or the deadline passes. It opens the configured download URL with a chunk-size query and
 * registers the connection in the shared active set. It then streams the body through one 64 KiB
 * buffer. It unregisters the connection afterwards and disconnects it unless the body was read to
 * its end.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

internal object DownloadRequest :
    ((Long, AtomicLong, MutableSet<HttpURLConnection>) -> Unit) {
    override fun invoke(
        deadline: Long,
        bytes: AtomicLong,
        active: MutableSet<HttpURLConnection>,
    ) {
        val conn = URL("${AppConfig.speedtestDownloadUrl}?ckSize=${AppConfig.speedtestDownloadChunkMB}")
            .openConnection() as HttpURLConnection
        // Registering before any network call lets the supervising task disconnect this connection
        // from another thread, which ends a blocked connect or read.
        active.add(conn)
        var completed = false
        try {
            conn.connectTimeout = AppConfig.requestTimeoutMs
            conn.readTimeout = AppConfig.requestTimeoutMs
            conn.useCaches = false
            val status = conn.responseCode
            if (status != 200) throw IllegalStateException("Сервер скорости ответил кодом $status")
            val buffer = ByteArray(64 * 1024)
            conn.inputStream.use { input ->
                while (System.currentTimeMillis() < deadline) {
                    val n = input.read(buffer)
                    if (n == -1) {
                        completed = true
                        break
                    }
                    bytes.addAndGet(n.toLong())
                }
            }
        } finally {
            active.remove(conn)
            // Only a body read to its end is left connected, so the JDK may keep the socket for
            // reuse.
            if (!completed) conn.disconnect()
        }
    }
}
