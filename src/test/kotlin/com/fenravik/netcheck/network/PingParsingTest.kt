/*
 * Feeds parsePingOutput and parseTraceProbe sample ping text and checks the numbers they extract,
 * plus the one-line route from formatTraceHops. reply builds one ping reply line with a chosen
 * time suffix and host. As the worked cases show, PingStats holds average, min, max, jitter, loss
 * percent and reply count in that order.
 */
package com.fenravik.netcheck.network

import org.junit.Assert.assertEquals
import org.junit.Test

class PingParsingTest {
    private fun reply(time: String, host: String = "127.0.0.1") = "64 bytes from $host: icmp_seq=1 ttl=64 time$time ms"

    @Test
    fun `replies loss and jitter`() {
        val out = """
            ${reply("=10.0")}
            ${reply("=14.0")}
            ${reply("=11.0")}

            --- 127.0.0.1 ping statistics ---
            3 packets transmitted, 3 received, 0% packet loss, time 2003ms
        """.trimIndent()
        // "time 2003ms" in the summary is not a sample; jitter is (4 + 3) / 2.
        assertEquals(PingStats(35.0 / 3, 10.0, 14.0, 3.5, 0.0, 3), parsePingOutput(out))
    }

    @Test
    fun `time below 1 ms and comma decimals`() {
        val out = "${reply("<1")}\n${reply("=0,5")}\n3 packets transmitted, 2 received, 33,3% packet loss, time 2002ms"
        // <1 is read as 1.0 ms and 0,5 as 0.5 ms, giving average 0.75 and jitter |1.0 − 0.5| =
        // 0.5. The loss 33,3% reads as 33.3.
        assertEquals(PingStats(0.75, 0.5, 1.0, 0.5, 33.3, 2), parsePingOutput(out))
    }

    @Test
    fun `no replies and missing summary`() {
        val none = "From 10.0.0.1 icmp_seq=1 Time to live exceeded\n1 packets transmitted, 0 received, +1 errors, 100% packet loss, time 0ms"
        // With no reply line every time figure is null, while the 100% loss and the zero count
        // still come from the summary.
        assertEquals(PingStats(null, null, null, null, 100.0, 0), parsePingOutput(none))
        // One reply and no summary gives 5 ms for average, min and max. Jitter is null with a
        // single sample, and loss is unknown.
        assertEquals(PingStats(5.0, 5.0, 5.0, null, null, 1), parsePingOutput(reply("=5")))
    }

    @Test
    fun `trace probe`() {
        // A reverse name holding another address must not win over the one in parentheses.
        val named = "PING 8.8.4.4 (8.8.4.4) 56(84) bytes of data.\n${reply("=12,5", "4.4.8.8.in-addr.arpa (8.8.4.4)")}"
        assertEquals(TraceProbe("8.8.4.4", 12.5, true), parseTraceProbe(named))
        // <1 is read as 1.0 ms here as well.
        assertEquals(TraceProbe("127.0.0.1", 1.0, true), parseTraceProbe(reply("<1")))
        // A Time to live exceeded line names the hop but has no time and does not count as a
        // reply.
        assertEquals(TraceProbe("10.0.0.1", null, false), parseTraceProbe("From 10.0.0.1 icmp_seq=1 Time to live exceeded"))
        assertEquals(TraceProbe("192.168.1.1", null, false), parseTraceProbe("From 1.1.168.192.in-addr.arpa (192.168.1.1) icmp_seq=1 Time to live exceeded"))
        // A summary line holds no hop address, so every field is empty.
        assertEquals(TraceProbe(null, null, false), parseTraceProbe("1 packets transmitted, 0 received, 100% packet loss"))
    }

    @Test
    fun `trace hops format`() {
        val hops = listOf(TraceHop(1, "192.168.1.1", 12.5), TraceHop(2, null, null), TraceHop(3, "10.0.0.1", null))
        // 12.5 ms rounds to 13 ms, a hop without an address prints *, and a hop without a time
        // prints its address alone.
        assertEquals("192.168.1.1 (13 мс) → * → 10.0.0.1", formatTraceHops(hops))
    }
}
