/*
 * Holds an immutable, serializable snapshot of one connection's traffic rates, byte totals and
 * ping state. withTraffic and withPing never change the receiver; they return updated copies, so
 * callers must keep the returned value.
 */
package com.belvetec.ang.telemetry

import java.io.Serializable

data class ConnectionSnapshot(
    val guid: String = "",
    val startedAt: Long = 0L,
    val trafficAt: Long = 0L,
    val uploadPerSecond: Long = 0L,
    val downloadPerSecond: Long = 0L,
    val uploaded: Long = 0L,
    val downloaded: Long = 0L,
    val speedAvailable: Boolean = false,
    val pingAvailable: Boolean = false,
    val checking: Boolean = false,
    val checkedAt: Long = 0L,
    val latency: Long = 0L,
    val coreLatency: Long = 0L,
    val tcpGroup: Boolean = false,
    val automatic: Boolean = true,
    val intervalSeconds: Int = 30,
    val nextCheckAt: Long = 0L,
    val history: List<PingSample> = emptyList()
) : Serializable {
    fun withTraffic(at: Long, elapsedMillis: Long, up: Long, down: Long): ConnectionSnapshot {
        // A zero or negative interval returns the snapshot unchanged, which avoids dividing by
        // zero.
        if (elapsedMillis <= 0) return this
        return copy(
            trafficAt = at,
            uploadPerSecond = (up.coerceAtLeast(0L) * 1000.0 / elapsedMillis).toLong(),
            downloadPerSecond = (down.coerceAtLeast(0L) * 1000.0 / elapsedMillis).toLong(),
            uploaded = uploaded + up.coerceAtLeast(0L),
            downloaded = downloaded + down.coerceAtLeast(0L),
            speedAvailable = speedAvailable || up > 0 || down > 0
        )
    }

    /**
     * coreMillis defaults to millis, and recording a ping also clears the checking flag.
     */
    fun withPing(at: Long, millis: Long, coreMillis: Long = millis): ConnectionSnapshot {
        // With at = 10000 and the default 30-second interval, the next check is due at 10000 +
        // 30000 = 40000.
        val next = at + intervalSeconds * 1000L
        return copy(
            checkedAt = at,
            latency = millis,
            coreLatency = coreMillis,
            checking = false,
            nextCheckAt = next,
            // keep samples from the last five minutes, at most 32 of them
            history = (history + PingSample(at, millis)).filter { it.at >= at - 300_000L }.takeLast(32)
        )
    }
}
