/*
 * Measures throughput for one phase with `streams` worker coroutines. Each worker calls oneRequest
 * repeatedly until a shared deadline, and all of them feed one AtomicLong byte counter and one
 * synchronized set of open connections. The calling coroutine samples the counter about every 100
 * ms, takes a warm-up snapshot once, and emits an instantaneous rate every 200 ms or more. At the
 * deadline it disconnects the remaining connections and joins the workers. The final rate uses
 * only the bytes between the warm-up snapshot and the deadline snapshot.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.net.HttpURLConnection
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class TimedStreamsTask(
    private val onProgress: (SpeedProgress) -> Unit,
    private val phase: String,
    private val streams: Int,
    private val oneRequest: (Long, AtomicLong, MutableSet<HttpURLConnection>) -> Unit,
) : suspend (CoroutineScope) -> Double {
    override suspend fun invoke(scope: CoroutineScope): Double {
        val bytes = AtomicLong(0)
        val active = Collections.synchronizedSet(mutableSetOf<HttpURLConnection>())
        val lastError = AtomicReference<Exception?>(null)
        val duration = AppConfig.speedtestDurationMs
        val started = System.currentTimeMillis()
        val deadline = started + duration
        // Bytes received during the first second are excluded from the final rate.
        var warmBytes = -1L
        // A warmBytes of -1 means no snapshot was taken yet. If the run ends before
        // speedtestWarmupMs, warmAt stays at started and the rate covers the whole run.
        var warmAt = started
        var endBytes = 0L
        var endAt = deadline

        coroutineScope {
            val workers = List(streams) {
                launch {
                    while (isActive && System.currentTimeMillis() < deadline) {
                        try {
                            oneRequest(deadline, bytes, active)
                        } catch (e: Exception) {
                            // Failures after the deadline come from the forced disconnects and are
                            // ignored. Earlier ones are kept for a possible rethrow, and the
                            // worker waits 200 ms before retrying.
                            if (System.currentTimeMillis() < deadline) {
                                lastError.set(e)
                                delay(200)
                            }
                        }
                    }
                }
            }
            var lastTick = started
            var lastBytes = 0L
            delay(100)
            while (true) {
                val now = System.currentTimeMillis()
                val b = bytes.get()
                if (warmBytes < 0 && now - started >= AppConfig.speedtestWarmupMs) {
                    warmBytes = b
                    warmAt = now
                }
                if (now >= deadline) {
                    endBytes = b
                    endAt = now
                    // The set is copied under its own lock because workers add and remove entries
                    // concurrently. Disconnecting unblocks workers stuck in I/O, so joinAll can
                    // return.
                    synchronized(active) { active.toList() }.forEach { conn -> runCatching { conn.disconnect() } }
                    workers.joinAll()
                    break
                }
                if (now - lastTick >= 200) {
                    // For example, 2,500,000 new bytes over 200 ms gives 2,500,000 × 8 / 0.2 /
                    // 1,000,000 = 100 Mbps.
                    val instMbps =
                        (b - lastBytes).times(8).div((now - lastTick) / 1000.0).div(1_000_000)
                    val percent =
                        min(100f, (now - started).toFloat() / duration * 100f)
                    onProgress(SpeedProgress(phase, percent, instMbps))
                    lastTick = now
                    lastBytes = b
                }
                delay(100)
            }
        }
        // The last worker error is rethrown only when no byte at all was counted; any partial data
        // still yields a rate.
        if (endBytes == 0L) {
            lastError.get()?.let { throw it }
        }
        // The 0.001 s floor prevents division by zero, and max(0, warmBytes) treats a missing
        // snapshot as 0. For example, 1,000,000 bytes at the snapshot and 13,500,000 at 10 s give
        // 12,500,000 × 8 / 9 s ≈ 11.1 Mbps.
        val seconds = max(0.001, (endAt - warmAt).toDouble() / 1000)
        val mbps = max(0L, endBytes - max(0L, warmBytes)).times(8)
            .div(seconds).div(1_000_000)
        onProgress(SpeedProgress(phase, 100f, mbps))
        return mbps
    }
}
