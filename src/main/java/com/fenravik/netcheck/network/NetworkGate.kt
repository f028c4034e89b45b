/*
 * Compares the public IP with the operator-reported IP and a configured CIDR. When the public IP
 * differs from the operator IP and lies outside the CIDR, it builds a VPN/proxy label. IPv4
 * addresses are compared as 32-bit numbers.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig

private val ipv4Regex = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b")

private fun ipToInt(ip: String): Long? {
    val parts = ip.split(".").map { it.toIntOrNull() }
    if (parts.size != 4 || parts.any { it == null || it < 0 || it > 255 }) return null
    return parts.filterNotNull().fold(0L) { acc, p -> (acc shl 8) or p.toLong() }
}

/** IPv4 попадает в IPv4/prefix. */
fun isIpInCidr(ip: String?, cidr: String): Boolean {
    if (ip.isNullOrBlank()) return false
    val (range, bitsRaw) = cidr.split("/").let {
        it[0] to (it.getOrElse(1) { "32" })
    }
    val bits = bitsRaw.toIntOrNull() ?: return false
    val ipInt = ipToInt(ip) ?: return false
    val rangeInt = ipToInt(range) ?: return false
    // A cidr without "/" acts as /32. A /24 gives the mask 0xFFFFFF00. Bits 0 gives an empty mask,
    // so any valid IP matches.
    val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
    return (ipInt and mask) == (rangeInt and mask)
}

fun parseOperatorIpResponse(text: String): String? {
    val processed = Regex("\"processedString\"\\s*:\\s*\"([^\"]*)\"")
        .find(text)
        ?.groupValues
        ?.get(1)
        ?: return null
    return ipv4Regex.find(processed)?.value
}

/** Описание VPN/прокси: провайдер (или IP) и страна; null — не показывать. */
fun describeVpn(ipInfo: IpInfo?, operatorIp: String?, cidr: String = AppConfig.fenravikNetworkCidr): String? {
    if (ipInfo == null) return null
    val publicIp = ipInfo.ip ?: return null
    if (operatorIp == null || publicIp == operatorIp || isIpInCidr(publicIp, cidr)) return null
    // Strips a leading "AS<digits> " prefix. If nothing remains, the public IP is used as the
    // provider.
    val org = ipInfo.org?.replace(Regex("^AS\\d+\\s+"), "")?.takeIf { it.isNotBlank() }
    return listOfNotNull(org ?: publicIp, ipInfo.country).joinToString(", ")
}
