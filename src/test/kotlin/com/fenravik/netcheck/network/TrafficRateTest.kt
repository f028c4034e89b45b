/*
 * Tests trafficRate, which turns two counter snapshots and the elapsed milliseconds into receive
 * and send rates plus a busy flag. It also tests sampleTraffic, which reads, runs the step in its
 * second argument and reads again, timed by an injectable clock. Finally it tests
 * TrafficLoad.description.
 */
package com.fenravik.netcheck.network

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test

class TrafficRateTest {
    private fun snap(rx: Long, tx: Long, iface: String = "wlan0", scope: String = "interface") =
        TrafficSnapshot(iface, scope, rx, tx)

    @Test
    fun `rate in Mbit per second and busy bound`() {
        // 3,750,000 bytes in 3000 ms is 30,000,000 bits over 3 s, which is 10 Mbit/s.
        val r = trafficRate(snap(1_000, 0), snap(3_751_000, 0), 3000)
        assertEquals(10.0 to 0.0, r.rxMbps to r.txMbps)
        // 1 Mbit/s in either direction is busy.
        assertTrue(trafficRate(snap(0, 0), snap(0, 375_000), 3000).busy)
        // 375,000 bytes in 3 s is exactly 1 Mbit/s, which is busy; one byte fewer is not.
        assertFalse(trafficRate(snap(0, 0), snap(374_999, 0), 3000).busy)
    }

    @Test
    fun `changed source or reset counters are rejected`() {
        // Rejected cases: another interface, another scope, either counter going down, and a
        // negative counter.
        listOf(
            snap(0, 0) to snap(10, 10, iface = "eth0"),
            snap(0, 0) to snap(10, 10, scope = "device"),
            snap(100, 0) to snap(50, 0),
            snap(0, 100) to snap(0, 50),
            snap(-1, 0) to snap(0, 0),
        ).forEach { (a, b) -> assertThrows(IllegalArgumentException::class.java) { trafficRate(a, b, 3000) } }
        // Zero elapsed time is rejected as well.
        assertThrows(IllegalArgumentException::class.java) { trafficRate(snap(0, 0), snap(0, 0), 0) }
    }

    @Test
    fun `sample uses the given clock, failures are unavailable, cancellation passes`() = runBlocking {
        val reads = ArrayDeque(listOf(snap(0, 0), snap(3_750_000, 0)))
        val clock = ArrayDeque(listOf(1_000L, 2_500L))
        val load = sampleTraffic({ reads.removeFirst() }, {}, { clock.removeFirst() })
        // The clock gives 1000 then 2500, so 3,750,000 bytes over 1500 ms is 30 Mbit in 1.5 s,
        // which is 20 Mbit/s.
        assertEquals(1500L to 20.0, load.sampleMs to load.rxMbps)
        // A failing read becomes an unavailable TrafficLoad carrying the exception's message.
        assertEquals(TrafficLoad(false, error = "boom"), sampleTraffic({ error("boom") }, {}))
        // Cancellation must not become an unavailable result.
        val stop = CancellationException("stop")
        // The step between reads throws, and that same exception object must reach the caller.
        assertSame(stop, runCatching { sampleTraffic({ snap(0, 0) }, { throw stop }) }.exceptionOrNull())
    }

    @Test
    fun description() {
        assertEquals("Фоновая нагрузка не определена: счётчики недоступны", TrafficLoad(false).description())
        val busy = TrafficLoad(true, "wlan0", rxMbps = 10.0, txMbps = 0.5, sampleMs = 3000, busy = true).description()
        // Rates print with two decimals and the sampling window in seconds with one.
        assertTrue(busy, busy.startsWith("wlan0: ↓ 10.00, ↑ 0.50 Мбит/с за 3.0 с. Уже идёт"))
        val device = TrafficLoad(true, "wlan0", "device", 0.0, 0.0, 3000).description()
        // Device scope is described as the whole device while still naming the interface whose
        // counters were read.
        assertTrue(device, device.startsWith("Всё устройство (счётчики интерфейса wlan0"))
    }
}
