/*
 * Runs TcpConnectProbe against a target over a non-VPN network that has internet capability,
 * resolving names through that network and binding its sockets to it. Exceptions, and the lack of
 * such a network, both give -1.
 */
package com.belvetec.ang.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DirectTcpProbe {
    suspend fun measure(context: Context, target: TcpTarget, timeoutMs: Int): Long = withContext(Dispatchers.IO) {
        runCatching {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Prefer the active network if it is a non-VPN one, otherwise pick a physical network, validated ones first
            val network = manager.activeNetwork?.takeIf { isPhysical(manager, it) }
                ?: manager.allNetworks.filter { isPhysical(manager, it) }
                    .maxByOrNull { hasCapability(manager, it, NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
                ?: return@runCatching -1L
            // Host names are resolved through the chosen network, and each socket passed to the
            // callback is bound to that network.
            TcpConnectProbe.measure(target, timeoutMs, network::getAllByName) {
                network.bindSocket(it)
                // Inside a VpnService the socket is also protected from the tunnel. If protect
                // returns false, check throws and runCatching turns the result into -1.
                check(context !is VpnService || context.protect(it))
            }
        }.getOrDefault(-1L)
    }

    /**
     * A network whose capabilities come back null is treated as lacking every capability.
     */
    private fun hasCapability(manager: ConnectivityManager, network: Network, capability: Int) =
        manager.getNetworkCapabilities(network)?.hasCapability(capability) ?: false

    private fun isPhysical(manager: ConnectivityManager, network: Network) =
        hasCapability(manager, network, NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            hasCapability(manager, network, NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
}
