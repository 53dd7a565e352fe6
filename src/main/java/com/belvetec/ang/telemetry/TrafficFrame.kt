/*
 * Folds one poll's per-outbound stats into a TrafficFrame, splitting proxy-tagged bytes from the
 * direct outbound's and dropping every other tag.
 */
package com.belvetec.ang.telemetry

import com.belvetec.ang.dto.OutboundTrafficStat

// One poll's view of traffic: bytes each direction summed over the proxy outbounds,
// the "direct" outbound's traffic, and the per-tag proxy byte count.
data class TrafficFrame(
    val up: Long,
    val down: Long,
    val directUp: Long,
    val directDown: Long,
    val active: Map<String, Long>,
) {
    companion object {
        fun from(stats: List<OutboundTrafficStat>, proxyTags: Set<String>): TrafficFrame {
            // LinkedHashMap keeps tags in the order they first carried bytes.
            val active = LinkedHashMap<String, Long>()
            var up = 0L
            var down = 0L
            var directUp = 0L
            var directDown = 0L
            stats.forEach { outbound ->
                val bytes = outbound.value.coerceAtLeast(0)
                if (outbound.direction !in setOf("uplink", "downlink")) return@forEach
                // proxyTags is matched first, so a "direct" tag listed there counts as proxy
                // traffic.
                when (outbound.tag) {
                    in proxyTags -> {
                        if (outbound.direction == "uplink") up += bytes else down += bytes
                        if (bytes > 0L) {
                            // Both directions add into one total per tag, e.g. uplink 100 and
                            // downlink 50 give 150. Zero-byte tags are left out.
                            active[outbound.tag] = (active[outbound.tag] ?: 0L) + bytes
                        }
                    }

                    "direct" -> {
                        if (outbound.direction == "uplink") directUp += bytes else directDown += bytes
                    }
                }
            }
            return TrafficFrame(up, down, directUp, directDown, active)
        }
    }
}
