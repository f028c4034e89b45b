package com.fenravik.netcheck.network

import android.content.Context

import kotlinx.coroutines.CoroutineScope

/**
 * Собирает сведения о проводном подключении: имя интерфейса физической сети
 * и данные Ethernet по нему.
 */
internal class EthernetInfoTask(
    private val context: Context,
    private val type: String
) : suspend (CoroutineScope) -> WifiInfo {
    override suspend fun invoke(scope: CoroutineScope): WifiInfo {
        val cm = NetworkTools.connectivity(context)
        // Stays null when there is no connectivity manager, no physical network or no link
        // properties; readEthernetInfo then gets null.
        val interfaceName = cm?.let { NetworkTools.physicalNetwork(it)?.let { n -> cm.getLinkProperties(n)?.interfaceName } }

        // Connected is always reported as true here, whatever the lookup found.
        return WifiInfo(
            connected = true,
            connectionType = type,
            ethernet = readEthernetInfo(interfaceName)
        )
    }
}
