/*
 * Covers the network gate helpers: isIpInCidr, parseOperatorIpResponse and describeVpn. It also
 * runs NetworkTools.checkNetworkGate and lookupSubscriber through the configured server. The CIDR
 * cases pin the edges of a /24, a /0, a /32 and a bare address. Malformed addresses or prefixes
 * count as outside rather than throwing.
 */
package com.fenravik.netcheck.network

import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkGateTest {
    private val cidr = "203.0.113.0/24"

    @Test
    fun `ip in cidr`() {
        assertTrue(isIpInCidr("203.0.113.255", cidr))
        assertFalse(isIpInCidr("203.0.114.0", cidr))
        // A /0 prefix matches every address.
        assertTrue(isIpInCidr("8.8.8.8", "0.0.0.0/0"))
        assertTrue(isIpInCidr("10.0.0.1", "10.0.0.1/32"))
        assertFalse(isIpInCidr("10.0.0.2", "10.0.0.1/32"))
        // No slash means a single host.
        assertTrue(isIpInCidr("10.0.0.1", "10.0.0.1"))
        assertFalse(isIpInCidr("10.0.0.2", "10.0.0.1"))
    }

    @Test
    fun `bad input is never inside`() {
        listOf(null, "", "203.0.113", "203.0.113.256", "203.0.113.x").forEach { assertFalse(it, isIpInCidr(it, cidr)) }
        assertFalse(isIpInCidr("203.0.113.1", "203.0.113.0/x"))
        // A three-octet network part is invalid even with a valid prefix.
        assertFalse(isIpInCidr("203.0.113.1", "203.0.113/24"))
    }

    @Test
    fun `operator ip comes from processedString only`() {
        // The address is taken from the text of processedString, and spaces around the colon in
        // the JSON are accepted. An ip field alone, or a processedString without an address, gives
        // null.
        assertEquals("203.0.113.7", parseOperatorIpResponse("""{"status":"ok","processedString" : "IP: 203.0.113.7 (NAT)"}"""))
        assertNull(parseOperatorIpResponse("""{"ip":"1.1.1.1","processedString":"unknown"}"""))
        assertNull(parseOperatorIpResponse("""{"ip":"1.1.1.1"}"""))
    }

    @Test
    fun `vpn description`() {
        fun info(ip: String?, org: String? = "AS13335 Cloudflare, Inc.", country: String? = "NL") =
            IpInfo(ip, null, null, country, org, null)
        val op = "203.0.113.7"
        val ip = "104.16.0.1"
        // Null when the public IP is unknown or the operator IP is unknown. Also null when the two
        // IPs are equal or the public IP lies inside the provider CIDR.
        assertNull(describeVpn(null, op, cidr))
        assertNull(describeVpn(info(null), op, cidr))
        assertNull(describeVpn(info(ip), null, cidr))
        assertNull(describeVpn(info("198.51.100.9"), "198.51.100.9", cidr))
        assertNull(describeVpn(info("203.0.113.9"), op, cidr))
        // The AS13335 prefix is stripped from the org, leaving Cloudflare, Inc., and the country
        // follows after a comma.
        assertEquals("Cloudflare, Inc., NL", describeVpn(info(ip), op, cidr))
        // An org that is only the AS number falls back to the public IP.
        assertEquals(ip, describeVpn(info(ip, org = "AS13335 ", country = null), op, cidr))
    }

    @Test
    fun `gate through the stand-in server with this machine's settings`() = runBlocking {
        // netcheck.networkCidr is 127.0.0.0/8 here; the server reports the address it sees.
        assertEquals(NetworkGateResult(true, "127.0.0.1", "127.0.0.0/8"), NetworkTools.checkNetworkGate())
        // The lookup reports account 100234 as found, the same account the start screen shows.
        assertEquals(SubscriberLookup("found", "100234"), NetworkTools.lookupSubscriber())
    }
}
