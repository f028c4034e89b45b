/*
 * Looks up the operator-side IP, honouring the optional cancellation, and checks whether it falls
 * inside AppConfig.fenravikNetworkCidr, returning that flag together with the IP and the CIDR.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import kotlinx.coroutines.CoroutineScope

internal class NetworkGateTask(
    private val cancellation: SiteCancellation?,
) : suspend (CoroutineScope) -> NetworkGateResult {
    override suspend fun invoke(scope: CoroutineScope): NetworkGateResult {
        val ip = NetworkTools.getOperatorSideIp(cancellation)
        return NetworkGateResult(
            isIpInCidr(ip, AppConfig.fenravikNetworkCidr),
            ip,
            AppConfig.fenravikNetworkCidr,
        )
    }
}
