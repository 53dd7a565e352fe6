/*
 * fromOutbounds indexes outbounds by tag, then resolve walks each tag's dial chain. Tags whose
 * chain yields no endpoint are left out of the result map.
 */
package com.belvetec.ang.telemetry

import com.google.gson.JsonObject

object TcpTargets {
    // For each outbound tag, the server endpoint its traffic actually reaches: the tag's own
    // vnext/servers address, or the tag it dials through (proxySettings.tag, else sockopt.
    // dialerProxy) resolved transitively. Transparent hops (freedom/blackhole/dns) are skipped.
    // UDP-based transports are excluded.
    fun fromOutbounds(outbounds: List<JsonObject>): Map<String, TcpTarget> {
        // Outbounds without a string tag are ignored; with duplicate tags, toMap keeps the later
        // outbound.
        val byTag = outbounds.mapNotNull { outbound -> outbound.string("tag")?.let { it to outbound } }.toMap()
        return byTag.keys.mapNotNull { tag ->
            resolve(byTag, tag, emptySet())?.let { tag to it }
        }.toMap()
    }

    private fun resolve(byTag: Map<String, JsonObject>, tag: String, seen: Set<String>): TcpTarget? {
        // The seen set stops a loop such as a dialing b dialing a, which returns null instead of
        // recursing forever.
        if (tag in seen) return null
        val outbound = byTag[tag] ?: return null
        val streamSettings = outbound.obj("streamSettings")
        // proxySettings.tag wins over sockopt.dialerProxy when both are set.
        val via = outbound.obj("proxySettings")?.string("tag")
            ?: streamSettings?.obj("sockopt")?.string("dialerProxy")
        // A via naming an unknown tag still recurses (null is not in TRANSPARENT) and ends as
        // null. A via naming a freedom outbound falls through to this outbound's own server.
        if (via != null && byTag[via]?.string("protocol") !in TRANSPARENT) {
            return resolve(byTag, via, seen + tag)
        }
        if (outbound.string("protocol") !in PROXY_PROTOCOLS) return null
        if (streamSettings?.string("network") in udpTransport) return null
        val settings = outbound.obj("settings") ?: return null
        // vnext is checked before servers, and only the first entry is used.
        val servers = (settings.get("vnext") ?: settings.get("servers"))
            ?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        val server = servers.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        // A bracketed IPv6 literal such as "[::1]" becomes "::1".
        val host = server.string("address")?.trim()?.removeSurrounding("[", "]")
            ?.takeIf { it.isNotBlank() } ?: return null
        // Both 443 and "443" parse, because string() returns a number's text. Ports such as 0 or
        // 70000 are rejected.
        val port = server.string("port")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return TcpTarget(host, port)
    }

    internal fun JsonObject.obj(name: String): JsonObject? = get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    internal fun JsonObject.string(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private val PROXY_PROTOCOLS =
        setOf("vless", "vmess", "trojan", "shadowsocks", "socks", "http")
    private val TRANSPARENT = setOf("freedom", "blackhole", "dns")
    private val udpTransport = setOf("kcp", "mkcp", "quic", "hysteria", "hysteria2")
}
