/*
 * A foreground service that follows the device's non-VPN networks and turns the VPN on or off to
 * match the on-demand mode. Every network event and every start command runs applyRule. applyRule
 * gathers the current networks and asks NetworkRule whether the VPN is wanted. It starts or stops
 * the VPN only when that differs from isRunning. The companion's sync, which BootReceiver calls,
 * runs the service only while the mode is not "off".
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.settings.NetworkRule

/**
 * Watches the device's own (non-VPN) networks and starts or stops the VPN as "pro1_on_demand"
 * (any/wifi/mobile) says; a manual stop ("pro1_manual_pause") leaves the VPN alone until the mode
 * changes or the user connects again.
 */
class OnDemandService : Service() {
    private val connectivity get() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = applyRule()
        override fun onLost(network: Network) = applyRule()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = applyRule()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Started through startForegroundService, the service must post its own foreground
        // notification promptly.
        NotificationManager.foreground(this, NotificationManager.ON_DEMAND_ID, getString(R.string.pro1_settings_080), getString(R.string.pro1_text_0bb0d767c8))
        // Only non-VPN internet networks trigger callbacks, so the tunnel this service starts
        // cannot feed back into the rule.
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build()
        connectivity.registerNetworkCallback(request, callback)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        applyRule()
        // If the system kills the watcher, it is recreated and applies the rule again.
        return START_STICKY
    }

    override fun onDestroy() {
        connectivity.unregisterNetworkCallback(callback)
        super.onDestroy()
    }

    private fun applyRule() {
        // After a manual stop, nothing is changed, network events included.
        if (ClientPreferences.bool("pro1_manual_pause")) return
        // Re-reads every network instead of trusting the one in the callback. It filters again
        // because allNetworks also lists the VPN itself.
        val networks = connectivity.allNetworks.mapNotNull { connectivity.getNetworkCapabilities(it) }.filter {
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val wanted = NetworkRule.matches(
            ClientPreferences.string("pro1_on_demand", "off"),
            networks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) },
            networks.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) },
            networks.isNotEmpty(),
        )
        if (wanted && !CoreServiceManager.isRunning) CoreServiceManager.startVService(this)
        if (!wanted && CoreServiceManager.isRunning) CoreServiceManager.stopVService(this)
    }

    companion object {
        /** Runs the watcher while "pro1_on_demand" is not "off", stops it otherwise. */
        fun sync(context: Context) {
            val intent = Intent(context, OnDemandService::class.java)
            if (ClientPreferences.string("pro1_on_demand", "off") == "off") context.stopService(intent)
            else ContextCompat.startForegroundService(context, intent)
        }
    }
}
