/*
 * Builds the JSON config the core runs, from a stored server and the app's preferences. build
 * decodes the profile and the parsed routing rules. It then assembles inbounds, outbounds, DNS,
 * routing and optional fake DNS through the obj/arr/element helpers, which drop nulls, blank
 * strings and empty lists so an unset preference leaves no key behind. The TUN flag decides
 * whether DNS hijacking, fake DNS and a core-read TUN inbound appear, and a CUSTOM server lays its
 * own sections on top. Any exception while building becomes ConfigResult(false) instead of
 * propagating.
 */
package com.belvetec.ang.core

import android.content.Context
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.util.Utils
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

/** A core config; status is false when the server is missing or cannot be expressed. */
data class ConfigResult(val status: Boolean, val content: String = "")

object CoreConfigManager {
    /**
     * Routing rules (RoutingSettingActivity writes them): one a line, "proxy:<value>",
     * "direct:<value>" or "block:<value>", where value is a domain ("example.com", "domain:",
     * "full:", "regexp:", "geosite:") or an address/CIDR ("geoip:" too). Applied in order while
     * "pro1_routing_enabled" is on, after the private-network rule.
     */
    const val ROUTING_RULES = "pro1_routing_rules"

    /** Private and link-local ranges: direct in routing, and left out of the VPN's routes. */
    val PRIVATE_RANGES = listOf("10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16", "fc00::/7", "fe80::/10")

    /** HEV carries the TUN packets to the SOCKS inbound; otherwise the core reads the TUN itself. */
    val hevTunnel get() = ClientPreferences.bool("pref_use_hev_tunnel_v2", true)

    /**
     * VPN mode alone decides whether the TUN-only parts are built.
     */
    fun getV2rayConfig(context: Context, guid: String) = build(guid, SettingsManager.isVpnMode())

    /** The same config without the parts only a TUN device needs. */
    fun getV2rayConfig4Speedtest(context: Context, guid: String) = build(guid, false)

    /**
     * The returns below leave build itself, since runCatching is inline. A missing profile, an
     * unusable outbound or an exception such as an unparsable custom config all end in status
     * false.
     */
    private fun build(guid: String, tun: Boolean): ConfigResult = runCatching {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        val rules = routingRules()
        // Fake DNS only exists with a TUN. When on, it is both the first DNS server and a sniffing
        // override.
        val fake = tun && ClientPreferences.bool("pref_fake_dns_enabled")
        val custom = profile.configType == EConfigType.CUSTOM
        // A custom config has no "dns-out" outbound for the settings' DNS rule to use.
        val hijack = tun && !custom && (fake || ClientPreferences.bool("pref_local_dns_enabled"))
        // One sniffing object is shared by the socks, http and tun inbounds.
        val sniffing = obj(
            "enabled" to ClientPreferences.bool("pref_sniffing_enabled", true),
            "destOverride" to listOf("http", "tls", "quic", if (fake) "fakedns" else null),
            "routeOnly" to ClientPreferences.bool("pref_route_only_enabled"),
        )
        // Key order here is the order of the written JSON. A null value, such as fakedns when fake
        // DNS is off, leaves its key out.
        val root = obj(
            "log" to obj("loglevel" to "warning"),
            "inbounds" to inbounds(tun, sniffing),
            "outbounds" to if (custom) JsonArray() else outbounds(profile, hijack) ?: return ConfigResult(false),
            "dns" to dns(rules, fake),
            "routing" to routing(rules, hijack),
            "fakedns" to if (fake) listOf(obj("ipPool" to "198.18.0.0/15", "poolSize" to 10000)) else null,
        )
        // A custom server's own sections win; the settings fill only what it leaves out.
        if (custom) {
            // JsonObject.add replaces an existing key, so each top-level section of the raw config
            // overrides the generated one whole. Sections it lacks, such as dns or routing, stay
            // as the settings built them.
            JsonParser.parseString(MmkvManager.decodeServerRaw(guid)).asJsonObject.entrySet().forEach { (key, value) -> root.add(key, value) }
        }
        // Appended after the merge, so a custom config that brings its own inbounds array still
        // gets the TUN inbound, and the core reads the packets itself instead of HEV.
        if (tun && !hevTunnel) {
            root.getAsJsonArray("inbounds").add(obj("tag" to "tun", "protocol" to "tun", "settings" to obj("name" to "xray0", "mtu" to mtu()), "sniffing" to sniffing))
        }
        ConfigResult(true, root.toString())
    }.getOrDefault(ConfigResult(false))

    fun mtu() = ClientPreferences.number("pref_vpn_mtu", 1500, 1280, 9000)

    /**
     * Returns no inbounds when the local proxy is off, unless HEV needs the SOCKS one. Otherwise
     * socks and http listen on the same address with the same accounts.
     */
    private fun inbounds(tun: Boolean, sniffing: JsonObject): JsonArray {
        // HEV needs the SOCKS inbound even when the local proxy is switched off.
        if (!ClientPreferences.bool("pref_enable_local_proxy", true) && !(tun && hevTunnel)) return JsonArray()
        // With proxy sharing both listeners open on all interfaces; otherwise they listen on
        // loopback only.
        val listen = if (ClientPreferences.bool("pref_proxy_sharing_enabled")) "0.0.0.0" else "127.0.0.1"
        val user = SettingsManager.getSocksUsername()
        // The password is wrapped in a JsonPrimitive so an empty one is still written as "pass":
        // "" instead of being dropped as blank. No username means no account, and the socks
        // inbound uses noauth.
        val accounts = listOfNotNull(user?.let { obj("user" to it, "pass" to JsonPrimitive(SettingsManager.getSocksPassword().orEmpty())) })
        return arr(
            obj("tag" to "socks", "protocol" to "socks", "listen" to listen, "port" to SettingsManager.getSocksPort(), "sniffing" to sniffing,
                "settings" to obj("auth" to if (user != null) "password" else "noauth", "accounts" to accounts, "udp" to true)),
            obj("tag" to "http", "protocol" to "http", "listen" to listen, "port" to SettingsManager.getHttpPort(), "sniffing" to sniffing,
                "settings" to obj("accounts" to accounts)),
        )
    }

    /**
     * Returns null, which fails the whole build, when the address is blank, the port is not an
     * integer or the type has no case here. The proxy outbound is always first, then direct, block
     * and, as needed, dns-out and fragment.
     */
    private fun outbounds(p: ProfileItem, hijack: Boolean): JsonArray? {
        val address = p.server?.takeIf { it.isNotBlank() } ?: return null
        val port = p.serverPort?.toIntOrNull() ?: return null
        val server = obj("address" to address, "port" to port)
        // A var because WireGuard clears it and Hysteria2 replaces it before it is attached to the
        // proxy.
        var stream: JsonObject? = stream(p)
        val (protocol, settings) = when (p.configType) {
            // with mutates the one server object, so each branch extends the same address and port
            // pair. VMess security defaults to auto.
            EConfigType.VMESS -> "vmess" to obj("vnext" to listOf(server.with("users" to listOf(obj("id" to p.password, "security" to (p.method ?: "auto"))))))
            EConfigType.VLESS -> "vless" to obj("vnext" to listOf(server.with("users" to listOf(obj("id" to p.password, "encryption" to "none", "flow" to p.flow)))))
            EConfigType.TROJAN -> "trojan" to obj("servers" to listOf(server.with("password" to p.password)))
            EConfigType.SHADOWSOCKS -> "shadowsocks" to obj("servers" to listOf(server.with("method" to p.method, "password" to p.password)))
            // Users are listed only when a username is set; otherwise the empty list is dropped.
            EConfigType.SOCKS -> "socks" to obj("servers" to listOf(server.with("users" to listOfNotNull(p.username?.let { obj("user" to it, "pass" to p.password) }))))
            // WireGuard carries no streamSettings, so stream is cleared, which also keeps
            // fragmenting off for it.
            EConfigType.WIREGUARD -> "wireguard" to obj(
                "secretKey" to p.secretKey,
                "address" to p.localAddress?.split(',')?.map { it.trim() },
                "peers" to listOf(obj("publicKey" to p.publicKey, "preSharedKey" to p.preSharedKey, "endpoint" to "${if (':' in address) "[$address]" else address}:$port")),
                "reserved" to p.reserved?.split(',')?.mapNotNull { it.trim().toIntOrNull() },
                "mtu" to p.mtu,
            ).also { stream = null }
            // Hysteria2 brings its own stream: always TLS with ALPN h3, plus port hopping every 30
            // seconds when a hopping range is set.
            EConfigType.HYSTERIA2 -> "hysteria" to obj("version" to 2, "address" to address, "port" to port).also {
                stream = obj(
                    "network" to "hysteria", "security" to "tls", "tlsSettings" to tls(p, listOf("h3")),
                    "hysteriaSettings" to obj("version" to 2, "auth" to p.password,
                        "udphop" to p.portHopping?.let { obj("port" to it, "interval" to 30) }),
                )
            }
            else -> return null
        }
        // stream is attached by reference, so the sockopt added further down still lands in this
        // proxy's streamSettings.
        val proxy = obj("tag" to "proxy", "protocol" to protocol, "settings" to settings, "streamSettings" to stream)
        // Mux stays off whenever a flow is set, and always for wireguard and hysteria.
        if (ClientPreferences.bool("pref_mux_enabled") && p.flow.isNullOrEmpty() && protocol in setOf("vmess", "vless", "trojan", "shadowsocks", "socks")) {
            proxy.add("mux", obj(
                "enabled" to true,
                "concurrency" to ClientPreferences.number("pref_mux_concurrency", 8, -1, 1024),
                "xudpConcurrency" to ClientPreferences.number("pref_mux_xudp_concurrency", 8, -1, 1024),
                "xudpProxyUDP443" to ClientPreferences.string("pref_mux_xudp_quic", "reject"),
            ))
        }
        val ipv6 = ClientPreferences.bool("pref_ipv6_enabled")
        // IPv6 on and preferred gives UseIPv6v4; IPv6 off gives UseIPv4 whatever the preference.
        val strategy = if (!ipv6) "UseIPv4" else if (ClientPreferences.bool("pref_prefer_ipv6")) "UseIPv6v4" else "UseIPv4v6"
        val list = arr(proxy, obj("tag" to "direct", "protocol" to "freedom", "settings" to obj("domainStrategy" to strategy)),
            obj("tag" to "block", "protocol" to "blackhole"))
        // Added only when hijacking, matching the routing rule that targets dns-out.
        if (hijack) list.add(obj("tag" to "dns-out", "protocol" to "dns"))
        // Fragmenting dials the proxy's TCP through a freedom outbound that splits the TLS hello.
        if (ClientPreferences.bool("pref_fragment_enabled") && protocol != "hysteria" && stream != null) {
            // The proxy's socket dials through the fragment outbound appended next, so that
            // outbound's tag must stay "fragment".
            stream.add("sockopt", obj("dialerProxy" to "fragment"))
            list.add(obj("tag" to "fragment", "protocol" to "freedom", "settings" to obj("fragment" to obj(
                "packets" to ClientPreferences.string("pref_fragment_packets", "tlshello"),
                "length" to ClientPreferences.string("pref_fragment_length", "50-100"),
                "interval" to ClientPreferences.string("pref_fragment_interval", "10-20"),
                "maxSplit" to ClientPreferences.string("pref_fragment_maxsplit", "10"),
            ))))
        }
        return list
    }

    /**
     * Always returns a stream object. An unknown network such as quic keeps its name but gets no
     * transport settings, and an empty security is written as none.
     */
    private fun stream(p: ProfileItem): JsonObject {
        val network = p.network?.takeIf { it.isNotBlank() } ?: "tcp"
        val host = p.host.orEmpty()
        val path = p.path.orEmpty()
        val transport = when (network) {
            "tcp", "raw" -> if (p.headerType == "http") "tcpSettings" to obj("header" to obj("type" to "http",
                "request" to obj("headers" to obj("Host" to host.split(',')), "path" to listOf(path.ifEmpty { "/" })))) else null
            "ws" -> "wsSettings" to obj("path" to path, "host" to host)
            "httpupgrade" -> "httpupgradeSettings" to obj("path" to path, "host" to host)
            "xhttp" -> "xhttpSettings" to obj("path" to path, "host" to host, "mode" to (p.mode ?: "auto"))
            "grpc" -> "grpcSettings" to obj("serviceName" to path, "authority" to host, "multiMode" to (p.mode == "multi"))
            "kcp" -> "kcpSettings" to obj("header" to obj("type" to (p.headerType ?: "none")), "seed" to path)
            "h2", "http" -> "httpSettings" to obj("host" to host.split(','), "path" to path)
            else -> null
        }
        val security = p.security.orEmpty()
        return obj("network" to network, "security" to security.ifEmpty { "none" }).apply {
            transport?.let { add(it.first, it.second) }
            // Only tls and reality add settings; any other value is written as the security name
            // alone.
            when (security) {
                "tls" -> add("tlsSettings", tls(p, p.alpn?.split(',')))
                "reality" -> add("realitySettings", obj("serverName" to p.sni, "fingerprint" to p.fingerPrint,
                    "publicKey" to p.publicKey, "shortId" to p.shortId, "spiderX" to p.spiderX))
            }
        }
    }

    /**
     * SNI falls back to the first host: a blank sni with host "a.com,b.com" gives serverName
     * a.com. allowInsecure is false when insecure is null.
     */
    private fun tls(p: ProfileItem, alpn: List<String>?) = obj(
        "serverName" to (p.sni?.takeIf { it.isNotBlank() } ?: p.host?.substringBefore(',')),
        "fingerprint" to p.fingerPrint, "alpn" to alpn, "allowInsecure" to (p.insecure == true),
    )

    /**
     * Direct rules that name domains rather than addresses pin those domains to the domestic
     * servers. With fake DNS on, fakedns is the first server.
     */
    private fun dns(rules: List<Pair<String, String>>, fake: Boolean): JsonObject {
        val directDomains = rules.filter { it.first == "direct" && !isAddress(it.second) }.map { it.second }
        // The null placeholder is dropped by arr when fake DNS is off.
        val servers = mutableListOf<Any?>(if (fake) "fakedns" else null)
        // Domains that go direct are resolved by the domestic server, everything else remotely.
        if (directDomains.isNotEmpty()) {
            // Each comma-separated domestic server becomes its own object with the same domain
            // list. skipFallback keeps it out of queries for other domains.
            servers.addAll(ClientPreferences.string("pref_domestic_dns", "223.5.5.5").split(',')
                .map { obj("address" to it.trim(), "domains" to directDomains, "skipFallback" to true) })
        }
        // Remote servers stay plain strings. A blank entry from a trailing comma is dropped by
        // element.
        servers.addAll(ClientPreferences.string("pref_remote_dns", "1.1.1.1").split(',').map { it.trim() })
        val hosts = JsonObject()
        // Entries are domain:address split at the first colon, so "a.com:::1" maps a.com to ::1.
        // Entries without a colon are ignored.
        ClientPreferences.string("pref_dns_hosts").split(',').map { it.trim() }.filter { ':' in it }
            .forEach { hosts.addProperty(it.substringBefore(':').trim(), it.substringAfter(':').trim()) }
        return obj("servers" to servers, "hosts" to hosts,
            "queryStrategy" to if (ClientPreferences.bool("pref_ipv6_enabled")) "UseIP" else "UseIPv4")
    }

    /**
     * Order matters because the core applies the first matching rule: first the DNS hijack, then
     * the private ranges, then the user's rules in their written order.
     */
    private fun routing(rules: List<Pair<String, String>>, hijack: Boolean): JsonObject {
        val list = JsonArray()
        // DNS the apps send into the tunnel is answered by the core's own resolver.
        if (hijack) list.add(obj("type" to "field", "inboundTag" to listOf("tun", "socks"), "network" to "udp", "port" to "53", "outboundTag" to "dns-out"))
        if (ClientPreferences.bool("pro1_routing_enabled", true)) {
            // "2" sends the local network through the VPN too.
            if (ClientPreferences.string("pref_vpn_bypass_lan", "1") != "2") {
                list.add(obj("type" to "field", "ip" to PRIVATE_RANGES, "outboundTag" to "direct"))
            }
            rules.forEach { (outbound, value) ->
                list.add(obj("type" to "field", (if (isAddress(value)) "ip" else "domain") to listOf(value), "outboundTag" to outbound))
            }
        }
        return obj("domainStrategy" to "AsIs", "rules" to list)
    }

    /**
     * Splits at the first colon: "direct:domain:example.com" gives (direct, domain:example.com).
     * Lines without a colon, with an empty value or naming another outbound are dropped.
     */
    fun routingRules(): List<Pair<String, String>> = ClientPreferences.string(ROUTING_RULES).lines().mapNotNull { line ->
        val outbound = line.substringBefore(':').trim()
        val value = line.substringAfter(':', "").trim()
        (outbound to value).takeIf { outbound in setOf("proxy", "direct", "block") && value.isNotEmpty() }
    }

    private fun isAddress(value: String) = value.startsWith("geoip:") || Utils.isPureIpAddress(value.substringBefore('/'))

    /**
     * Merges pairs into the receiver in place, with obj's filtering, and returns that same object.
     */
    private fun JsonObject.with(vararg pairs: Pair<String, Any?>) = apply { obj(*pairs).entrySet().forEach { add(it.key, it.value) } }

    /** Nulls, empty strings and empty lists are left out, as the core reads them as unset anyway. */
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        // Values that are already JsonElements pass unfiltered, so an empty settings object or a
        // JsonPrimitive("") is still written.
        pairs.forEach { (key, value) -> element(value)?.let { add(key, it) } }
    }

    /**
     * Items go through the same filter, so null entries vanish from the array.
     */
    private fun arr(vararg items: Any?) = JsonArray().apply { items.forEach { item -> element(item)?.let(::add) } }

    /**
     * Types not listed here, such as maps or enums, become null and are silently omitted. A list
     * that filters down to nothing is omitted too.
     */
    private fun element(value: Any?): JsonElement? = when (value) {
        is JsonElement -> value
        is String -> value.takeIf { it.isNotBlank() }?.let { JsonPrimitive(it) }
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is List<*> -> arr(*value.toTypedArray()).takeIf { !it.isEmpty }
        else -> null
    }
}
