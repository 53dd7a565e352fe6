/*
 * Runs CoreVpnService and OnDemandService under Robolectric, with ShadowTunBuilder installed as a
 * shadow of the VPN interface builder. The first test follows one session through the messages
 * collected by CoreTestKit.uiMessages(): start success, client registration, running state, a
 * health check against a local 204 server, then stop. It reads ConnectionSnapshot values from
 * MSG_SNAPSHOT messages. The second test feeds fake Wi-Fi events to the callbacks OnDemandService
 * registered and checks whether a VPN start is requested. Both use await polling, because the
 * service reports its state asynchronously.
 */
package com.belvetec.ang.service

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.belvetec.ang.CoreTestKit
import com.belvetec.ang.CoreTestKit.app
import com.belvetec.ang.CoreTestKit.await
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.telemetry.ConnectionSnapshot
import com.belvetec.ang.util.MessageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.ShadowTunBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class CoreVpnServiceTest {
    @Test
    fun connectChecksHealthAndDisconnects() = CoreTestKit.web204().use { web ->
        val guid = CoreTestKit.selectServer()
        ClientPreferences.set("pref_delay_test_url", web.url("/generate_204").toString())
        ClientPreferences.set("pro1_live_ping", false)
        // A SOCKS user without a password is a valid account (its password is empty).
        ClientPreferences.set("pref_socks_username", "u")
        val messages = CoreTestKit.uiMessages()
        // Re-filters the growing message list on every call, so last() is always the newest
        // snapshot received so far.
        fun snapshots() = messages.filter { it.first == MessageUtil.MSG_SNAPSHOT }.map { it.second as ConnectionSnapshot }
        Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)
        await { messages.any { it.first == MessageUtil.MSG_STATE_START_SUCCESS } }
        // Registration comes before the wait for a running state and for a snapshot that carries
        // the selected guid.
        MessageUtil.sendMsg2Service(app, MessageUtil.MSG_REGISTER_CLIENT, "")
        await { messages.any { it.first == MessageUtil.MSG_STATE_RUNNING } && snapshots().last().guid == guid }
        // Through the core's health inbound to the test URL; its bytes come back as traffic.
        MessageUtil.sendMsg2Service(app, MessageUtil.MSG_CHECK_NOW, "")
        // Latency and check time are awaited apart from downloaded, so the test passes if the
        // traffic bytes arrive in a later snapshot than the check result.
        await { snapshots().last().let { it.coreLatency > 0 && it.checkedAt > 0 } }
        await { snapshots().last().downloaded > 0 }
        CoreServiceManager.stopVService(app)
        // messages.last() is used here, so stop success must be the final message, not just one of
        // them.
        await { messages.last().first == MessageUtil.MSG_STATE_STOP_SUCCESS }
        // After the stop, the newest snapshot equals a default ConnectionSnapshot(), so no session
        // value survives.
        assertEquals(ConnectionSnapshot(), snapshots().last())
        assertFalse(CoreServiceManager.isRunning)
    }

    @Test
    fun onDemandFollowsTheNetworkRule() {
        CoreTestKit.selectServer()
        ClientPreferences.set("pref_mode", "PROXY")
        ClientPreferences.set("pro1_on_demand", "wifi")
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With all networks cleared, the Wi-Fi network added below is the only one the service can
        // see.
        connectivity.clearAllNetworks()
        Robolectric.buildService(OnDemandService::class.java).create()
        val wifi = ShadowNetwork.newInstance(7)
        fun wifiUp() {
            connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
            connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            })
            // The callbacks are called directly, so the service reacts before wifiUp() returns and
            // the next line can check at once.
            connectivity.networkCallbacks.forEach { it.onAvailable(wifi) }
        }
        wifiUp()
        // nextStartedService takes the recorded start off the queue, so the final assertNull sees
        // only starts made after this point.
        assertEquals(CoreVpnService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The host runs the started service.
        Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)
        assertTrue(CoreServiceManager.isRunning)
        connectivity.removeNetwork(wifi)
        connectivity.networkCallbacks.forEach { it.onLost(wifi) }
        await { !CoreServiceManager.isRunning }
        // A manual stop is left alone.
        ClientPreferences.set("pro1_manual_pause", true)
        wifiUp()
        assertNull(shadowOf(app).nextStartedService)
    }
}
