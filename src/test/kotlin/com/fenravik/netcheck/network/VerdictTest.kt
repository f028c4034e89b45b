/*
 * Pins the thresholds of computeVerdict. good sits one step inside every bound and yields OK. Each
 * case copies it and moves one field across a bound, and check compares the resulting level per
 * case, labelling failures by index. on swaps in another connection and a gateway with the given
 * latency and zero loss.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.network.VerdictLevel.*
import org.junit.Assert.assertEquals
import org.junit.Test

class VerdictTest {
    private val wifi = VerdictConnection("wifi", signalDbm = -50, band = "5", linkMbps = 866.0)
    private val eth = VerdictConnection("ethernet", linkMbps = 1000.0, ethernet = EthernetInfo("up"))

    // Each value sits just inside its bound; the cases below move one across.
    private val good = VerdictInput(
        inNetwork = true, connection = wifi,
        gateway = VerdictGateway("gw", 29.9, 4.9),
        operatorPing = VerdictPing(20.0, 1.9), loadedPingMs = 119.9,
        dns = VerdictDns(149.9, 0, 4),
        sites = listOf(VerdictSite("A", true), VerdictSite("B", true)),
        backgroundTraffic = TrafficLoad(available = true),
        television = TvResult(true, listOf(TvAttempt("A", true))),
    )

    /**
     * Passing gw = null removes the gateway; the default 29.9 ms stays under the Wi-Fi bound.
     */
    private fun on(c: VerdictConnection, gw: Double? = 29.9) = good.copy(connection = c, gateway = gw?.let { VerdictGateway("gw", it, 0.0) })

    private fun check(vararg cases: Pair<VerdictLevel, VerdictInput>) =
        cases.forEachIndexed { n, (want, input) -> assertEquals("case $n", want, computeVerdict(input).level) }

    @Test
    fun `outside the network fails alone, clean input is OK`() {
        // Outside the network a single FAIL item is produced, whatever else the input holds.
        assertEquals(listOf(FAIL), computeVerdict(good.copy(inNetwork = false)).items.map { it.level })
        assertEquals(Verdict(OK, "Сеть в порядке", listOf(VerdictItem(OK, "Проблем не обнаружено."))), computeVerdict(good))
    }

    /**
     * Wi-Fi warns below −70 dBm, below 40 percent when dBm is missing, and below 200 Mbit/s link
     * speed. A 2.4 band or a cellular link is INFO. On Ethernet, a down link fails and half duplex
     * warns.
     */
    @Test
    fun `link bounds`() = check(
        WARN to on(wifi.copy(signalDbm = -71)),
        OK to on(wifi.copy(signalDbm = -70)),
        // Percent counts only when dBm is unknown.
        WARN to on(wifi.copy(signalDbm = null, signalPercent = 39)),
        OK to on(wifi.copy(signalDbm = null, signalPercent = 40)),
        INFO to on(wifi.copy(band = "2.4")),
        INFO to on(VerdictConnection("cellular")),
        WARN to on(wifi.copy(linkMbps = 199.9)),
        OK to on(wifi.copy(linkMbps = 200.0)),
        OK to on(eth, gw = 9.9),
        WARN to on(eth.copy(linkMbps = 199.9), null),
        FAIL to on(eth.copy(ethernet = EthernetInfo("down")), null),
        WARN to on(eth.copy(ethernet = EthernetInfo("up", 1000, "half")), null),
    )

    /**
     * Gateway loss of 5% fails. Gateway latency warns from 30 ms on Wi-Fi and from 10 ms on cable.
     * Operator loss of 2% fails, latency of 50 ms warns, and no reply fails. Loaded ping warns
     * from 120 ms.
     */
    @Test
    fun `gateway and operator ping`() = check(
        FAIL to good.copy(gateway = VerdictGateway("gw", 1.0, 5.0)),
        WARN to on(wifi, gw = 30.0),
        WARN to on(eth, gw = 10.0),
        FAIL to good.copy(operatorPing = VerdictPing(20.0, 2.0)),
        WARN to good.copy(operatorPing = VerdictPing(50.0, 0.0)),
        OK to good.copy(operatorPing = VerdictPing(49.9, 0.0)),
        FAIL to good.copy(operatorPing = VerdictPing(null, null)),
        WARN to good.copy(loadedPingMs = 120.0),
    )

    /**
     * DNS with no time and all four queries failing fails, while one failure or 150 ms warns. One
     * site down warns and all down fails. Busy background traffic is INFO, and any stage error
     * warns.
     */
    @Test
    fun `dns sites traffic tv and errors`() {
        check(
            FAIL to good.copy(dns = VerdictDns(null, 4, 4)),
            WARN to good.copy(dns = VerdictDns(20.0, 1, 4)),
            WARN to good.copy(dns = VerdictDns(150.0, 0, 4)),
            WARN to good.copy(sites = listOf(VerdictSite("A", true), VerdictSite("B", false))),
            FAIL to good.copy(sites = listOf(VerdictSite("A", false), VerdictSite("B", false))),
            INFO to good.copy(backgroundTraffic = TrafficLoad(available = true, busy = true)),
            WARN to good.copy(errors = listOf("dns")),
        )
        // The failed channels are named together in one item.
        val tv = TvResult(false, listOf(TvAttempt("A", false), TvAttempt("B", false)))
        assertEquals(listOf("Прямой эфир ТВ не проходит (A, B)."), computeVerdict(good.copy(television = tv)).items.map { it.text })
    }

    @Test
    fun `worst item sets the level`() {
        // A 2.4 band alone is INFO, and adding a VPN raises the level to WARN.
        val info = on(wifi.copy(band = "2.4"))
        assertEquals(WARN, computeVerdict(info.copy(vpn = "Cloudflare")).level)
        val fail = computeVerdict(info.copy(vpn = "Cloudflare", dns = VerdictDns(null, 4, 4)))
        // Items come as VPN, band, DNS, and the worst of them, FAIL, becomes the verdict's level.
        assertEquals(listOf(WARN, INFO, FAIL), fail.items.map { it.level })
        assertEquals(FAIL, fail.level)
    }
}
