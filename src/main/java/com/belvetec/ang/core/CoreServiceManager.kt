/*
 * Starts and stops the core and its VPN service, and reads its traffic counters. startVService
 * checks that the selected server yields a config before it launches the service. startCore and
 * stopCore own the single controller that isRunning and the stats query read.
 */
package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.dto.OutboundTrafficStat
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.telemetry.LiveConnectionMonitor
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController

object CoreServiceManager {
    /**
     * Volatile because the thread that starts or stops the core writes it while others read it.
     */
    @Volatile
    private var controller: CoreController? = null

    val isRunning get() = controller?.isRunning == true

    /** Starts the VPN service (proxy-only outside "VPN" mode); false with no server or no config. */
    fun startVService(context: Context): Boolean {
        val guid = MmkvManager.getSelectServer()?.takeIf { it.isNotBlank() } ?: return false
        if (!CoreConfigManager.getV2rayConfig(context, guid).status) return false
        ContextCompat.startForegroundService(context, Intent(context, CoreVpnService::class.java))
        return true
    }

    /**
     * Stopping is sent as a message to the service rather than stopping the core here.
     */
    fun stopVService(context: Context) = MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_STOP, "")

    /** The core's per-outbound counters since the last call, for the proxy tags and "direct". */
    fun queryAllOutboundTrafficStats(): List<OutboundTrafficStat> {
        val core = controller ?: return emptyList()
        // With proxy tags [proxy] this gives four stats: proxy and direct, each with uplink and
        // downlink.
        return (LiveConnectionMonitor.proxyTags + "direct").flatMap { tag ->
            listOf("uplink", "downlink").map { OutboundTrafficStat(tag, it, core.queryStats(tag, it)) }
        }
    }

    /** Runs the core on config; tunFd 0 when the core reads no TUN device. Throws when it fails. */
    internal fun startCore(context: Context, config: String, tunFd: Int) {
        CoreNativeManager.initCoreEnv(context)
        val core = CoreNativeManager.newCoreController(object : CoreCallbackHandler {
            override fun startup() = 0L
            override fun shutdown() = 0L
            override fun onEmitStatus(code: Long, message: String): Long {
                LogUtil.i("ru.pro1vpn.android", "core: $message")
                return 0L
            }
        })
        // Stored before startLoop, so stopCore still reaches this core when the check below
        // throws.
        controller = core
        core.startLoop(config, tunFd)
        check(core.isRunning) { "core did not start" }
    }

    internal fun stopCore() {
        controller?.stopLoop()
        controller = null
    }
}
