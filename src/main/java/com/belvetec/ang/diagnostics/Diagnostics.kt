/*
 * Records diagnostic events on one background daemon thread into a single shared ReportStore,
 * which is built on first use from a schema asset. The store's record call also receives the
 * metric context, and the report worker is woken at most every 30 seconds. connection and traffic
 * run under the object's lock and turn session timing and byte counts into events. probeContext
 * turns a stored server config into the scope and hash keys that ReportSchema.metric needs.
 */
package com.belvetec.ang.diagnostics

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.google.gson.JsonParser
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object Diagnostics {
    /**
     * The pool has one thread and a queue of 1024 tasks. With DiscardPolicy, any task that arrives
     * while the queue is full is dropped silently.
     */
    private val executor = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
        ArrayBlockingQueue(1024), { r -> Thread(r, "pro1-diagnostics").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardPolicy())
    private val lastKick = AtomicLong()
    /**
     * Read without the lock on the fast path of store. It is volatile so that other threads see
     * the finished instance.
     */
    @Volatile private var cached: ReportStore? = null
    private var connectedAt = 0L
    private var session = 0L
    private var trafficUp = 0L
    private var trafficDown = 0L
    private var trafficTime = 0L

    fun store(context: Context): ReportStore {
        // Double-checked: the null check is repeated inside synchronized, so only one ReportStore
        // is ever built.
        cached?.let { return it }
        return synchronized(this) {
            cached ?: ReportStore(
                File(context.noBackupFilesDir, "diagnostics"),
                context.assets.open("diagnostic-schema.json").bufferedReader().use {
                    // A missing asset or JSON that is not an object throws here. When called from
                    // record, the catch below swallows it.
                    ReportSchema(JsonParser.parseReader(it).asJsonObject)
                },
                "1.0.23",
                // Map the primary ABI to its architecture name
                when (Build.SUPPORTED_ABIS.firstOrNull()) {
                    "arm64-v8a" -> "arm64"; "armeabi-v7a" -> "arm"; "x86" -> "ia32"; else -> "x64"
                },
                Build.VERSION.RELEASE
            ).also { cached = it }
        }
    }

    fun record(
        context: Context, component: String, stage: String, code: String? = null,
        fields: Map<String, Any?> = emptyMap(),
        metricContext: Map<String, String> = emptyMap()
    ) {
        // Only the application context goes to the queued task.
        val app = context.applicationContext
        executor.execute {
            try {
                // In Map plus, the right side wins, so these three keys replace any same-named
                // entries in fields; code is sent even when it is null.
                store(app).record(
                    fields + mapOf("component" to component, "stage" to stage, "code" to code),
                    metricContext
                )
                // Kick the report worker at most once every 30 seconds
                val now = SystemClock.elapsedRealtime()
                val last = lastKick.get()
                // The compareAndSet lets only one racing task move the timestamp. Example: if last
                // is 10 000 and now is 35 000, the gap is 25 s and nothing happens; at 40 000 the
                // worker is kicked.
                if ((last == 0L || now - last >= 30_000L) && lastKick.compareAndSet(last, now)) {
                    ReportWorker.kick(app)
                }
            } catch (e: Exception) {
                // failures while recording are ignored
            }
        }
    }

    fun probeContext(guid: String): Map<String, String> {
        // Chained or complex configs give client scope. A missing config, a blank server or a bad
        // port gives an empty map.
        val config = MmkvManager.decodeServerConfig(guid) ?: return emptyMap()
        if (config.configType.isComplexType() ||
            !config.proxyChainProfiles.isNullOrBlank()) return mapOf("scope" to "client")
        val subscriptionId = config.subscriptionId.takeIf(String::isNotEmpty)
        val subscription = subscriptionId?.let(MmkvManager::decodeSubscription)
        if (!subscription?.prevProfile.isNullOrBlank() ||
            !subscription?.nextProfile.isNullOrBlank()) return mapOf("scope" to "client")
        val address = config.server?.takeIf(String::isNotBlank) ?: return emptyMap()
        // A port of "0", "70000" or non-numeric text fails the range check, so the map is empty.
        val port = config.serverPort?.toIntOrNull()?.takeIf { it in 1..65_535 } ?: return emptyMap()
        val protocol = when (config.configType.name) {
            "SHADOWSOCKS" -> "shadowsocks"
            else -> config.configType.name.lowercase()
        }
        val serverKey = ReportSchema.serverKey(
            protocol, address, port, config.network.orEmpty(), config.security.orEmpty()
        )
        return mapOf(
            "scope" to "server", "serverKey" to serverKey,
            "contextKey" to ReportSchema.hash("pro1-pool-v1\n$serverKey")
        )
    }

    /**
     * elapsed is measured from the last "connected" and is null before any connect. Because
     * connectedAt is cleared only after recording, a "stopped" event still carries its elapsed
     * time.
     */
    @Synchronized fun connection(context: Context, stage: String, code: String? = null) {
        val now = SystemClock.elapsedRealtime()
        if (stage == "connected") { connectedAt = now; session++ }
        val elapsed = connectedAt.takeIf { it > 0L }?.let { now - it }
        // Stages other than these two send ok as null.
        val ok = when (stage) { "connected" -> true; "connect-failed" -> false; else -> null }
        record(context, "vpn", stage, code, mapOf(
            "session" to session, "elapsed" to elapsed,
            "mode" to if (SettingsManager.isVpnMode()) "tun" else "proxy",
            "ok" to ok
        ))
        if (stage == "stopped") connectedAt = 0L
    }

    /**
     * Bytes build up across calls and are flushed once 60 s have passed since the window opened.
     * Example: 100 up at t=0, then 50 at 30 s, then 20 at 61 s sends uploadDelta 170 with elapsed
     * 61 000. Negative inputs count as 0.
     */
    @Synchronized fun traffic(context: Context, upload: Long, download: Long) {
        trafficUp += upload.coerceAtLeast(0L); trafficDown += download.coerceAtLeast(0L)
        val now = SystemClock.elapsedRealtime()
        if (trafficTime == 0L) trafficTime = now
        if (now - trafficTime < 60_000L) return
        if (trafficUp + trafficDown > 0L) record(
            context, "vpn", "traffic", fields = mapOf(
                "uploadDelta" to trafficUp, "downloadDelta" to trafficDown,
                "elapsed" to (now - trafficTime)
            )
        )
        // The window is reset even when nothing was sent because both totals were zero.
        trafficUp = 0L; trafficDown = 0L; trafficTime = now
    }

    fun schedule(context: Context) = ReportWorker.schedule(context)
}
