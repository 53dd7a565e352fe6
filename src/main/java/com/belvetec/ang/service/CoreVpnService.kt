/*
 * Owns the lifetime of one connection. start builds the core config for the selected server and
 * opens a TUN device in VPN mode. It then launches the core, with HEV in front of it when enabled,
 * and the connection monitor. release tears all of these down; stopAll and finish end the service.
 * Control arrives from onStartCommand, the UI's broadcast messages, a screen-off broadcast and the
 * system's VPN revoke. All of these share tun, hev and CoreServiceManager.isRunning.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.diagnostics.Diagnostics
import com.belvetec.ang.diagnostics.ReportSchema
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.telemetry.LiveConnectionMonitor
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import com.google.gson.JsonParser
import hev.htproxy.TProxyService
import java.io.File

/**
 * Runs the core for the selected server: with a TUN device in "VPN" mode, as a local proxy only
 * otherwise. Per-app routing (PerAppProxyActivity writes it): [PER_APP_MODE] "off", "allow" (only
 * the listed apps use the VPN) or "bypass" (the listed apps go around it), and [PER_APP_LIST] the
 * package names, comma-separated.
 */
class CoreVpnService : VpnService() {
    /**
     * The open TUN descriptor while a VPN-mode connection is up. It is null in proxy-only mode and
     * after release.
     */
    private var tun: ParcelFileDescriptor? = null
    /**
     * Records whether HEV was started for the current connection, so release stops it only in that
     * case.
     */
    private var hev = false
    private var messages: BroadcastReceiver? = null
    /**
     * Disconnects on screen off when the lock preference is on. The isRunning check avoids a
     * "stopped" report when nothing is connected.
     */
    private val screenOff = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (ClientPreferences.bool("pro1_disconnect_locked") && CoreServiceManager.isRunning) stopAll()
        }
    }

    override fun onCreate() {
        super.onCreate()
        messages = MessageUtil.register(this, MessageUtil.ACTION_SERVICE) { what, _ ->
            when (what) {
                MessageUtil.MSG_REGISTER_CLIENT -> {
                    MessageUtil.sendMsg2UI(this, if (CoreServiceManager.isRunning) MessageUtil.MSG_STATE_RUNNING else MessageUtil.MSG_STATE_NOT_RUNNING, "")
                    LiveConnectionMonitor.publish()
                }
                MessageUtil.MSG_STATE_STOP -> stopAll()
                // A restart always tears down first, so a changed server or setting takes effect.
                // If the new start fails, the service ends instead of staying in the foreground
                // with nothing running.
                MessageUtil.MSG_STATE_RESTART -> {
                    release()
                    if (!start()) finish()
                }
                MessageUtil.MSG_CHECK_NOW -> LiveConnectionMonitor.requestCheck()
            }
        }
        ContextCompat.registerReceiver(this, screenOff, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while running keeps the running connection.
        if (!CoreServiceManager.isRunning && !start()) finish()
        // The system does not recreate the service after killing it, so a dropped connection is
        // not brought back on its own.
        return START_NOT_STICKY
    }

    override fun onRevoke() = stopAll()

    override fun onDestroy() {
        messages?.let(::unregisterReceiver)
        unregisterReceiver(screenOff)
        if (CoreServiceManager.isRunning) release()
        NotificationManager.cancelVpn()
        super.onDestroy()
    }

    private fun start(): Boolean {
        val guid = MmkvManager.getSelectServer().orEmpty()
        // The foreground notification goes up before any slow work, because a service started in
        // the foreground must post one promptly.
        NotificationManager.foreground(this, NotificationManager.VPN_ID, MmkvManager.decodeServerConfig(guid)?.remarks.orEmpty(), getString(R.string.pro1_text_dd2b0b2d43))
        return try {
            val config = CoreConfigManager.getV2rayConfig(this, guid)
            // Every failure below throws and lands in the catch. The catch calls release to undo
            // whatever had already started.
            check(config.status) { "no config for the selected server" }
            val runtime = LiveConnectionMonitor.prepare(config.content)
            val vpn = SettingsManager.isVpnMode()
            // establish returns null when the user has not granted VPN permission to this app.
            if (vpn) tun = checkNotNull(establish()) { "no VPN permission" }
            val fd = tun?.fd ?: 0
            hev = vpn && CoreConfigManager.hevTunnel
            // With HEV, the core gets descriptor 0 and HEV reads the TUN instead, feeding the
            // core's SOCKS inbound. Without HEV, the core reads the TUN itself. Proxy-only mode
            // also passes 0.
            CoreServiceManager.startCore(this, runtime.config.content, if (hev) 0 else fd)
            if (hev) startHev(config.content, fd)
            LiveConnectionMonitor.start(this, guid, runtime)
            Diagnostics.connection(this, "connected")
            MessageUtil.sendMsg2UI(this, MessageUtil.MSG_STATE_START_SUCCESS, "")
            true
        } catch (e: Exception) {
            LogUtil.e("ru.pro1vpn.android", "VPN start failed", e)
            release()
            Diagnostics.connection(this, "connect-failed", ReportSchema.errorCode(e))
            MessageUtil.sendMsg2UI(this, MessageUtil.MSG_STATE_START_FAILURE, "")
            false
        }
    }

    private fun establish(): ParcelFileDescriptor? {
        val builder = Builder().setSession(getString(R.string.pro1_core_channel)).setMtu(CoreConfigManager.mtu())
            .addAddress("172.19.0.1", 30)
        val bypassLan = ClientPreferences.string("pref_vpn_bypass_lan", "1") == "1"
        if (bypassLan) {
            val private = CoreConfigManager.PRIVATE_RANGES.filter { '.' in it }.map { cidr ->
                cidr.substringBefore('/').split('.').fold(0L) { acc, part -> acc * 256 + part.toLong() } to cidr.substringAfter('/').toInt()
            }
            // Each route goes back into dotted form, highest byte first, so 3232235520 becomes
            // 192.168.0.0.
            routesOutside(private, 0L, 0).forEach { (base, prefix) ->
                builder.addRoute((3 downTo 0).joinToString(".") { ((base shr (8 * it)) and 255).toString() }, prefix)
            }
        } else {
            builder.addRoute("0.0.0.0", 0)
        }
        if (ClientPreferences.bool("pref_ipv6_enabled")) {
            builder.addAddress("fdfe:dcba:9876::1", 126)
            // Global unicast only, so link-local and unique-local stay on the local network.
            if (bypassLan) builder.addRoute("2000::", 3) else builder.addRoute("::", 0)
        }
        ClientPreferences.string("pref_vpn_dns", "1.1.1.1").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { builder.addDnsServer(it) }
        val apps = ClientPreferences.string(PER_APP_LIST).split(',').map { it.trim() }.filter { it.isNotEmpty() }
        // Without a protect call the core's own sockets stay off the tunnel only because this app
        // is not routed into it. An app uninstalled since the list was saved is skipped.
        if (ClientPreferences.string(PER_APP_MODE, "off") == "allow" && apps.isNotEmpty()) {
            apps.forEach { runCatching { builder.addAllowedApplication(it) } }
        } else {
            // A builder cannot mix allowed and disallowed apps, so this branch uses only
            // disallowed ones. It also covers "allow" with an empty list, which routes every app
            // except this one.
            builder.addDisallowedApplication(packageName)
            if (ClientPreferences.string(PER_APP_MODE, "off") == "bypass") apps.forEach { runCatching { builder.addDisallowedApplication(it) } }
        }
        return builder.establish()
    }

    /** IPv4 prefixes that cover everything outside the excluded (start, prefix) ranges. */
    private fun routesOutside(excluded: List<Pair<Long, Int>>, base: Long, prefix: Int): List<Pair<Long, Int>> {
        val size = 1L shl (32 - prefix)
        val overlapping = excluded.filter { (start, length) -> start < base + size && base < start + (1L shl (32 - length)) }
        return when {
            overlapping.isEmpty() -> listOf(base to prefix)
            // An overlapping range at least as large as the block contains it, provided each range
            // starts on a boundary of its own size. The recursion never goes deeper than the
            // longest excluded prefix.
            overlapping.any { it.second <= prefix } -> emptyList()
            else -> routesOutside(excluded, base, prefix + 1) + routesOutside(excluded, base + size / 2, prefix + 1)
        }
    }

    /** HEV carries the TUN's packets to the core's SOCKS inbound. */
    private fun startHev(config: String, fd: Int) {
        // first throws when the config has no SOCKS inbound, and start's catch turns that into a
        // failed connect.
        val socks = JsonParser.parseString(config).asJsonObject.getAsJsonArray("inbounds").map { it.asJsonObject }
            .first { it["protocol"].asString == "socks" }
        val account = socks.getAsJsonObject("settings")?.getAsJsonArray("accounts")?.firstOrNull()?.asJsonObject
        // Converts seconds to milliseconds: the default "300,60" gives 300000 for TCP and 60000
        // for UDP. A value with fewer than two numbers, or a part that is not a number, throws.
        val (tcp, udp) = ClientPreferences.string("pref_hev_tunnel_rw_timeout_v2", "300,60").split(',').map { it.trim().toInt() * 1000 }
        val yaml = buildString {
            append("tunnel:\n  mtu: ${CoreConfigManager.mtu()}\n")
            append("socks5:\n  port: ${socks["port"].asInt}\n  address: 127.0.0.1\n  udp: 'udp'\n")
            // Single quotes are doubled, as YAML single-quoted strings require, so a password
            // containing one stays a single value.
            account?.let { append("  username: '${it["user"].asString.replace("'", "''")}'\n  password: '${it["pass"].asString.replace("'", "''")}'\n") }
            append("misc:\n  tcp-read-write-timeout: $tcp\n  udp-read-write-timeout: $udp\n")
            append("  max-session-count: ${ClientPreferences.number("pro1_max_sessions", 0, 0, 4096)}\n")
        }
        // The file is rewritten on every start, so HEV always reads the current settings.
        val file = File(filesDir, "hev-socks5-tunnel.yaml").apply { writeText(yaml) }
        TProxyService.TProxyStartService(file.absolutePath, fd)
    }

    private fun release() {
        // Stops the monitor first, then the core, HEV and finally the TUN. Resetting hev and tun
        // means a second call neither stops HEV nor closes the descriptor again.
        LiveConnectionMonitor.stop()
        CoreServiceManager.stopCore()
        if (hev) TProxyService.TProxyStopService()
        hev = false
        tun?.close()
        tun = null
    }

    private fun stopAll() {
        release()
        Diagnostics.connection(this, "stopped")
        MessageUtil.sendMsg2UI(this, MessageUtil.MSG_STATE_STOP_SUCCESS, "")
        finish()
    }

    /**
     * Removing the foreground notification and stopping leads to onDestroy, which unregisters both
     * receivers.
     */
    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        const val PER_APP_MODE = "pro1_per_app_mode"
        const val PER_APP_LIST = "pro1_per_app_list"
    }
}
