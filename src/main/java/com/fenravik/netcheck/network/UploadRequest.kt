/*
 * Runs one upload request: a POST of speedtestUploadChunkBytes, built by writing
 * NetworkTools.uploadChunk repeatedly. Each write is added to the shared counter as it goes.
 * Writing stops early at the deadline. Only a body sent in full is closed and its response
 * drained; otherwise the connection is disconnected in finally.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

internal object UploadRequest :
    ((Long, AtomicLong, MutableSet<HttpURLConnection>) -> Unit) {
    override fun invoke(
        deadline: Long,
        bytes: AtomicLong,
        active: MutableSet<HttpURLConnection>,
    ) {
        val total = AppConfig.speedtestUploadChunkBytes
        val conn = URL(AppConfig.speedtestUploadUrl)
            .openConnection() as HttpURLConnection
        active.add(conn)
        var completed = false
        try {
            conn.connectTimeout = AppConfig.requestTimeoutMs
            conn.readTimeout = AppConfig.requestTimeoutMs
            conn.doOutput = true
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // The declared length makes the JDK stream the writes instead of buffering the whole
            // body in memory.
            conn.setFixedLengthStreamingMode(total)
            val out = conn.outputStream
            var sent = 0L
            while (sent < total && System.currentTimeMillis() < deadline) {
                // The last write is trimmed to the remaining length. For example, with a
                // 65,536-byte chunk and a total of 100,000, the writes are 65,536 and then 34,464.
                val len = min(NetworkTools.uploadChunk.size.toLong(), total - sent).toInt()
                out.write(NetworkTools.uploadChunk, 0, len)
                sent += len
                bytes.addAndGet(len.toLong())
            }
            if (sent == total) {
                out.close()
                // Reading the status and draining the response completes the exchange; the status
                // value itself is not checked.
                conn.responseCode
                conn.inputStream.use { input ->
                    val buf = ByteArray(1024)
                    while (input.read(buf) != -1) Unit
                }
                completed = true
            }
        } finally {
            active.remove(conn)
            if (!completed) conn.disconnect()
        }
    }
}
