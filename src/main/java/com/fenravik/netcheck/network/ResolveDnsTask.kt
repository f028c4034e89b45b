/*
 * Reads the DNS server addresses of the active network, then times a lookup of each configured
 * test host and reports the average time, the failure count and the total.
 */
package com.fenravik.netcheck.network

import android.content.Context

import com.fenravik.netcheck.AppConfig

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope

/** DNS-серверы активной сети и время резолва тестовых хостов. */
internal class ResolveDnsTask(
    private val context: Context,
) : suspend (CoroutineScope) -> DnsResult {
    override suspend fun invoke(scope: CoroutineScope): DnsResult {
        val servers = try {
            val cm = NetworkTools.connectivity(context)
            val net = cm?.activeNetwork
            if (cm == null || net == null) {
                emptyList()
            } else {
                // Anything after '%' is cut off, so an address like fe80::1%wlan0 becomes fe80::1;
                // missing link properties give an empty list.
                cm.getLinkProperties(net)?.dnsServers?.mapNotNull { it.hostAddress?.substringBefore('%') }
                    ?: emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }

        val times = mutableListOf<Double>()
        var errors = 0
        AppConfig.dnsTestHosts.forEach { host ->
            val start = System.nanoTime()
            try {
                InetAddress.getAllByName(host)
                // Only successful lookups are timed, in milliseconds: 12,500,000 ns records 12.5.
                times.add((System.nanoTime() - start) / 1_000_000.0)
            } catch (_: Exception) {
                errors++
            }
        }

        return DnsResult(
            servers = servers,
            avgMs = if (times.isNotEmpty()) times.average() else null,
            failed = errors,
            total = AppConfig.dnsTestHosts.size,
        )
    }
}
