/*
 * Runs the access check, then DNS, then trace, and turns their failures into messages instead of
 * throwing. If access fails, it returns at once without DNS or route data. A DNS failure does not
 * stop the trace. Cancellation is rethrown so coroutine cancellation still propagates.
 */
package com.fenravik.netcheck.network

import java.util.concurrent.CancellationException

suspend fun runDnsRouteChecks(
    access: suspend () -> Unit,
    dns: suspend () -> DnsResult,
    trace: suspend () -> List<TraceHop>,
): DnsRouteCheck {
    try {
        access()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The prefix is removed first so it appears only once; a null message yields the text
        // "null".
        return DnsRouteCheck(
            dns = null,
            trace = emptyList(),
            errors = listOf("Доступ к серверу ExampleNet: " + e.message?.removePrefix("Доступ к серверу ExampleNet: ")),
        )
    }

    val errors = mutableListOf<String>()
    val dnsResult = try {
        dns().also {
            if (it.failed > 0) errors += "DNS: ошибок ${it.failed} из ${it.total}"
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errors += "DNS: ${e.message}"
        null
    }

    val hops = try {
        trace()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errors += "Маршрут: ${e.message}"
        emptyList()
    }

    return DnsRouteCheck(dnsResult, hops, errors.toList())
}
