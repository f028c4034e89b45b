package com.fenravik.netcheck.network

// Gate check step of the DNS/route test.
internal class DnsRouteGateStep : suspend () -> Unit {
    override suspend fun invoke() {
        // No cancellation handle is passed here, so this gate step cannot be interrupted early.
        NetworkTools.assertNetworkGate()
    }
}
