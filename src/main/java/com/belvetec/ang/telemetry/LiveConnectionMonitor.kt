/*
 * Tracks one live connection session. It feeds the UI a ConnectionSnapshot and decides when to
 * measure latency. prepare builds a Runtime first, holding a health-probe config with a loopback
 * port and a random password; start then resets all state and launches a one-second loop. Each
 * pass of that loop checks LTE authorization, reloads preferences, samples traffic and starts a
 * check when one is due. requestCheck measures through the core and by direct TCP, then folds both
 * results into the snapshot. Shared state is guarded by the object's monitor, and the generation
 * counter lets work from an older session notice that stop ran and discard itself.
 */
package com.belvetec.ang.telemetry

import android.content.Context
import android.os.SystemClock
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.diagnostics.Diagnostics
import com.belvetec.ang.handler.NotificationManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.lte.ActiveVpnSession
import com.belvetec.ang.lte.LteAuthorization
import com.belvetec.ang.service.ProfileProbeTransport
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.MessageUtil
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object LiveConnectionMonitor {

    /**
     * Only stop increments this. Loops and probes capture it at launch and stop acting once it
     * differs.
     */
    @Volatile
    private var generation = 0L
    @Volatile
    private var runtime: Runtime? = null
    @Volatile
    private var current = ConnectionSnapshot()
    /**
     * Set by start and cleared by stop; publish and sampleTraffic do nothing while it is null.
     */
    private var context: Context? = null
    private var scope: CoroutineScope? = null
    private var probe: Job? = null
    private var lastTrafficAt = 0L
    private var trafficErrorLogged = false
    /**
     * Maps tag to the pair (elapsedRealtime when last seen active, its byte count from that
     * sample), so tcpTargets can rank tags.
     */
    private val activeTags = mutableMapOf<String, Pair<Long, Long>>()

    val proxyTags: Set<String>
        get() = runtime?.config?.proxyTags.orEmpty()

    /**
     * Never throws. On failure it returns a fallback Prepared holding the unchanged content, both
     * flags false and no tags, with port 0 and an empty password.
     */
    fun prepare(content: String): Runtime {
        val password = UUID.randomUUID().toString()
        return runCatching {
            // Pick a free loopback port for the health-probe inbound.
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
                .use { it.localPort }
            Runtime(
                HealthProbeConfig.prepare(
                    content = content,
                    port = port,
                    password = password,
                    inboundTag = "pro1-health-${UUID.randomUUID()}"
                ),
                port,
                password
            )
        }.getOrElse { failure ->
            LogUtil.w(
                "example.client.android",
                "Connection telemetry preparation failed: ${failure.javaClass.simpleName}"
            )
            Runtime(HealthProbeConfig.Prepared(content, false, emptySet(), false), 0, "")
        }
    }

    @Synchronized
    fun start(ctx: Context, guid: String, prepared: Runtime) {
        // Stopping first bumps the generation, so a previous session's loop and probe exit instead
        // of writing into this session's snapshot.
        stop()
        runCatching { ActiveVpnSession.start() }
        context = ctx
        runtime = prepared
        val now = SystemClock.elapsedRealtime()
        lastTrafficAt = now
        trafficErrorLogged = false
        val interval = ClientPreferences.number("pro1_live_ping_interval", 30, 15, 300)
        // The first automatic check is scheduled 1.5 s after start instead of a full interval
        // later.
        current = ConnectionSnapshot(
            guid = guid,
            startedAt = now,
            speedAvailable = prepared.config.statsAvailable,
            pingAvailable = prepared.config.available,
            tcpGroup = prepared.config.candidateTags.size > 1,
            automatic = ClientPreferences.bool("pro1_live_ping", true),
            intervalSeconds = interval,
            nextCheckAt = now + 1_500L
        )
        // This is captured after stop's increment, so this loop keeps running until the next stop
        // or start.
        val localGeneration = generation
        val session = LteAuthorization.session(guid)
        val localScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        localScope.launch {
            while (isActive && localGeneration == generation) {
                // Once authorization is blocked, the UI is told and the service stopped; returning
                // ends this loop for good.
                if (LteAuthorization.blocked(session)) {
                    MessageUtil.sendMsg2UI(ctx, MessageUtil.MSG_LTE_EXPIRED,
                        ctx.getString(R.string.pro1_lte_expired))
                    CoreServiceManager.stopVService(ctx)
                    return@launch
                }
                refreshPreferences()
                // The loop ticks every second but samples traffic only when at least 3 s have
                // passed since the last successful sample.
                if (SystemClock.elapsedRealtime() - lastTrafficAt >= 3_000L) sampleTraffic()
                if (current.automatic && current.pingAvailable &&
                    SystemClock.elapsedRealtime() >= current.nextCheckAt
                ) requestCheck()
                delay(1_000L)
            }
        }
        scope = localScope
        LogUtil.i(
            "example.client.android",
            "Connection telemetry 1.0.23: stats=${prepared.config.statsAvailable}, " +
                "health=${prepared.config.available}, proxyTags=${prepared.config.proxyTags.size}"
        )
        publish()
    }

    @Synchronized
    fun stop() {
        // The increment comes before cancellation, so coroutines that recheck the generation drop
        // their results even if the cancel races with them.
        generation += 1L
        ActiveVpnSession.stop()
        scope?.cancel()
        scope = null
        probe = null
        runtime = null
        activeTags.clear()
        lastTrafficAt = 0L
        current = ConnectionSnapshot()
        // The empty snapshot is sent while context is still set, so the UI clears its display.
        context?.let { MessageUtil.sendMsg2UI(it, MessageUtil.MSG_SNAPSHOT, current) }
        context = null
    }

    @Synchronized
    private fun refreshPreferences() {
        val enabled = ClientPreferences.bool("pro1_live_ping", true)
        val seconds = ClientPreferences.number("pro1_live_ping_interval", 30, 15, 300)
        // Unchanged preferences cause no reschedule and no publish.
        if (enabled == current.automatic && seconds == current.intervalSeconds) return
        current = current.copy(
            automatic = enabled,
            intervalSeconds = seconds,
            nextCheckAt = if (current.checkedAt == 0L) {
                SystemClock.elapsedRealtime()
            } else {
                current.checkedAt + seconds * 1_000L
            }
        )
        publish()
    }

    @Synchronized
    fun publish() {
        context?.let { MessageUtil.sendMsg2UI(it, MessageUtil.MSG_SNAPSHOT, current) }
    }

    @Synchronized
    private fun sampleTraffic() {
        val ctx = context ?: return
        val monitored = runtime ?: return
        val now = SystemClock.elapsedRealtime()
        val interval = now - lastTrafficAt
        // This skips a sample taken under 500 ms after the previous one, for example when
        // requestCheck samples right after a loop tick.
        if (interval < 500L) return
        val result = runCatching { CoreServiceManager.queryAllOutboundTrafficStats() }
        val error = result.exceptionOrNull()
        if (error != null) {
            // Only the first failure in a streak is logged. lastTrafficAt is not advanced, so the
            // next loop tick retries.
            if (!trafficErrorLogged) {
                LogUtil.w(
                    "example.client.android",
                    "Traffic counters could not be read: ${error.javaClass.simpleName}"
                )
            }
            trafficErrorLogged = true
            return
        }
        val values = result.getOrThrow()
        trafficErrorLogged = false
        lastTrafficAt = now
        val frame = TrafficFrame.from(values, monitored.config.proxyTags)
        frame.active.forEach { (tag, bytes) -> activeTags[tag] = now to bytes }
        // Tags with no activity in the last 15 s stop counting as active.
        activeTags.entries.removeAll { now - it.value.first > 15_000L }
        current = current.withTraffic(now, interval, frame.up, frame.down)
        publish()
        Diagnostics.traffic(ctx, frame.up, frame.down)
        runCatching { NotificationManager.showTraffic(frame, interval) }
    }

    @Synchronized
    private fun tcpTargets(config: HealthProbeConfig.Prepared): List<TcpTarget> {
        // A single candidate is used even when idle. Otherwise the result is up to three active
        // candidates with the highest byte counts; with none active the list is empty and the
        // direct result becomes -1.
        val tags = if (config.candidateTags.size == 1) {
            config.candidateTags.toList()
        } else {
            activeTags.filterKeys { it in config.candidateTags }
                .entries
                .sortedByDescending { it.value.second }
                .take(3)
                .map { it.key }
        }
        // Tags without a TCP target are skipped, and duplicate targets are probed once.
        return tags.mapNotNull { config.tcpTargets[it] }.distinct()
    }

    @Synchronized
    fun requestCheck() {
        val monitored = runtime ?: return
        val localScope = scope ?: return
        // Prevents overlapping checks; the checking flag also covers the window before the probe
        // job becomes active.
        if (!monitored.config.available || probe?.isActive == true || current.checking) return
        val localGeneration = generation
        val ctx = context ?: return
        current = current.copy(checking = true)
        publish()
        probe = localScope.launch {
            // The timeout is set in seconds and converted to milliseconds. Any exception from the
            // core probe becomes -1.
            val timeout = ClientPreferences.number("pro1_ping_timeout", 5, 1, 30) * 1_000
            val external = runCatching {
                ProfileProbeTransport.measure(
                    monitored.port,
                    monitored.password,
                    SettingsManager.getDelayTestUrl(),
                    "GET",
                    timeout
                )
            }.getOrDefault(-1L)
            // The core probe suspends, so the session may have stopped meanwhile.
            if (!isActive || localGeneration != generation) return@launch
            sampleTraffic()
            // Direct probes run concurrently, each capped at 2 s. Non-positive results are dropped
            // and the fastest is kept: results 120, -1 and 80 give 80, and all failures give -1.
            val direct = tcpTargets(monitored.config).map { target ->
                async { DirectTcpProbe.measure(ctx, target, minOf(timeout, 2_000)) }
            }.awaitAll().filterNot { it <= 0L }.minOrNull() ?: -1L
            // Locking the same monitor as the @Synchronized methods keeps this update atomic with
            // stop's reset.
            synchronized(this@LiveConnectionMonitor) {
                if (localGeneration != generation ||
                    !isActive
                ) return@launch
                current = current.withPing(
                    at = SystemClock.elapsedRealtime(),
                    millis = direct,
                    coreMillis = external
                )
                context?.let {
                    // A negative core result is recorded as a transport error, and a success gets
                    // a null outcome.
                    val outcome = if (external < 0L) "TRANSPORT_ERROR" else null
                    Diagnostics.record(
                        it,
                        "checker",
                        "health",
                        outcome,
                        mapOf("ok" to (external >= 0L), "latency" to external, "path" to "core-main")
                    )
                }
                publish()
            }
        }
    }

    /**
     * Port 0 with an empty password marks the fallback built when prepare fails.
     */
    data class Runtime(
        val config: HealthProbeConfig.Prepared,
        val port: Int,
        val password: String
    )
}
