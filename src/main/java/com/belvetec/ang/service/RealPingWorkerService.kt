/*
 * Measures latency for each server profile in a list, using a parallel batch that runs
 * startRealPing on several profiles at once and forwards each result, localized progress text and
 * a final status through onEvent. Each profile's test method comes from a preference, but
 * catalogued profiles not ranked 1 are switched to "real". The method can be a TCP connect, a
 * system ping run, or an HTTP request sent through a core config built for speed testing. start
 * and cancel just hand off to the batch. Finish carries "-1" if the batch was cancelled and "0"
 * otherwise.
 */
package com.belvetec.ang.service

import android.content.Context
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.lte.LteAuthorization
import com.belvetec.ang.lte.LteCatalog
import com.belvetec.ang.settings.ClientPreferences
import java.util.concurrent.TimeUnit

class RealPingWorkerService(
    private val context: Context,
    private val guids: List<String>,
    private val onEvent: (RealPingEvent) -> Unit = {}
) {
    private val method = ClientPreferences.string("pro1_ping_method", "real")
    // The setting is in seconds with a default of 5, so multiplying by 1000 gives milliseconds; 5
    // becomes 5000, and every probe below uses this value.
    private val timeout = ClientPreferences.number("pro1_ping_timeout", 5, 1, 30) * 1000

    private val batch = ParallelProbeBatch(
        guids,
        SettingsManager.getRealPingConcurrency(),
        ::startRealPing,
        { guid, value -> onEvent(RealPingEvent.Result(guid, value, effectiveMethod(guid))) },
        { finished, total, success ->
            onEvent(RealPingEvent.Progress(AppText.text(R.string.pro1_text_cd79208330, finished, total, success)))
        },
        { cancelled ->
            onEvent(RealPingEvent.Finish(if (cancelled) "-1" else "0"))
        }
    )

    private fun effectiveMethod(guid: String): String {
        val remarks = MmkvManager.decodeServerConfig(guid)?.remarks
        // Catalogued profiles not ranked 1 always use the real delay test.
        if (remarks != null && LteCatalog.rank(remarks) != 1) return "real"
        return method
    }

    fun start() = batch.start()

    fun cancel() = batch.cancel()

    // Returns a delay in milliseconds, or -1 if the profile is blocked, has no config, cannot use
    // the chosen method, or fails the test.
    private fun startRealPing(guid: String): Long {
        if (LteAuthorization.blockedProfile(guid)) return -1L
        val method = effectiveMethod(guid)
        val config = MmkvManager.decodeServerConfig(guid) ?: return -1L
        if (method == "tcp") {
            if (config.configType.isComplexType() || config.configType in setOf(EConfigType.WIREGUARD, EConfigType.HYSTERIA, EConfigType.HYSTERIA2)) {
                return -1L
            }
            val port = config.serverPort?.toIntOrNull() ?: return -1L
            return SpeedtestManager.socketConnectTime(config.server.orEmpty(), port, timeout)
        }
        if (method == "icmp") {
            // The host may only use a limited set of characters and cannot start with "-", so ping
            // cannot read it as an option.
            val host = config.server?.takeIf { it.matches(Regex("[a-zA-Z0-9.:%_-]+")) && !it.startsWith("-") } ?: return -1L
            val start = System.nanoTime()
            // -W takes seconds, so a timeout of 5000 is passed as 5.
            val process = ProcessBuilder("/system/bin/ping", "-n", "-c", "1", "-W", (timeout / 1000).toString(), host)
                .redirectErrorStream(true)
                .start()
            try {
                if (!process.waitFor(timeout.toLong(), TimeUnit.MILLISECONDS) || process.exitValue() != 0) return -1L
                val output = process.inputStream.bufferedReader().readText()
                // A reply of "time=12.7" gives 12 and "time<1" gives 1, and values under 1 are
                // raised to 1. If no time is found in the output, the elapsed wall time is used.
                return Regex("time[=<]([0-9.]+)").find(output)?.groupValues?.get(1)?.toDoubleOrNull()?.toLong()?.coerceAtLeast(1L)
                    ?: ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1L)
            } finally {
                // The ping process is destroyed on every exit path, including the early -1 return.
                process.destroy()
            }
        }
        val profile = CoreConfigManager.getV2rayConfig4Speedtest(context, guid)
        if (!profile.status) return -1L
        // The http_head method sends HEAD, and all other methods, including "real", send GET.
        return HttpProfileProbe.measure(
            profile.content,
            SettingsManager.getDelayTestUrl(),
            if (method == "http_head") "HEAD" else "GET",
            timeout,
            method == "real" && !LteCatalog.isAuto(config.remarks)
        )
    }
}
