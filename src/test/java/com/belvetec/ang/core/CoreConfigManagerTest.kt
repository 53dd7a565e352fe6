/*
 * Builds core JSON configs from stored profiles and ClientPreferences settings, then checks chosen
 * values by path. It covers a VLESS profile with many settings on, its delay-test variant, a
 * custom raw config and an unbuildable Hysteria 1 profile. Values are compared as one "|"-joined
 * string of JSON fragments, so each expected string lists the results of its paths in the same
 * order.
 */
package com.belvetec.ang.core

import com.belvetec.ang.CoreTestKit.app
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.settings.ClientPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreConfigManagerTest {
    private fun store(item: ProfileItem) = MmkvManager.encodeServerConfig("", item)
    private fun json(result: ConfigResult) = JsonParser.parseString(result.content).asJsonObject

    /** JSON at each dotted path, joined by "|". */
    private fun JsonObject.at(vararg paths: String) = paths.joinToString("|") { path ->
        path.split('.').fold<String, Any?>(this) { node, key -> if (node is JsonArray) node.elementAtOrNull(key.toInt()) else (node as JsonObject?)?.get(key) }.toString()
    }

    @Test
    fun configCarriesTheSettings() {
        // The routing text holds two rules and a line "bad". The asserts below find rules only up
        // to index 3, so "bad" adds none.
        mapOf("pref_socks_port" to "20100", "pref_socks_username" to "u", "pref_socks_password" to "p", "pref_remote_dns" to "8.8.8.8",
            "pref_domestic_dns" to "9.9.9.9", "pref_dns_hosts" to "a:1.2.3.4", "pref_mux_concurrency" to "4", "pref_fragment_length" to "10-20",
            "pref_vpn_mtu" to "1400", CoreConfigManager.ROUTING_RULES to "direct:domain:ru\nblock:geoip:cn\nbad",
        ).forEach(ClientPreferences::set)
        listOf("pref_proxy_sharing_enabled", "pref_mux_enabled", "pref_fragment_enabled", "pref_fake_dns_enabled", "pref_ipv6_enabled")
            .forEach { ClientPreferences.set(it, true) }
        // With pref_use_hev_tunnel_v2 off, the config is expected to carry a third inbound of
        // protocol tun that takes pref_vpn_mtu.
        ClientPreferences.set("pref_use_hev_tunnel_v2", false)
        val guid = store(ProfileItem(EConfigType.VLESS, remarks = "s", server = "srv.example", serverPort = "443", password = "id",
            network = "ws", path = "/p", host = "h.example", security = "tls", sni = "sni.example"))
        val root = json(CoreConfigManager.getV2rayConfig(app, guid))
        assertEquals("""{"user":"u","pass":"p"}|"0.0.0.0"|"tun"|1400|"srv.example"|"/p"|"sni.example"|4|"fragment"|"UseIPv4v6"|"10-20"""",
            root.at("inbounds.0.settings.accounts.0", "inbounds.0.listen", "inbounds.2.protocol", "inbounds.2.settings.mtu",
                "outbounds.0.settings.vnext.0.address", "outbounds.0.streamSettings.wsSettings.path", "outbounds.0.streamSettings.tlsSettings.serverName",
                "outbounds.0.mux.concurrency", "outbounds.0.streamSettings.sockopt.dialerProxy", "outbounds.1.settings.domainStrategy",
                "outbounds.4.settings.fragment.length"))
        assertEquals("""["fakedns",{"address":"9.9.9.9","domains":["domain:ru"],"skipFallback":true},"8.8.8.8"]|{"a":"1.2.3.4"}""" +
            """|"dns-out"|"direct"|["domain:ru"]|["geoip:cn"]|null""", root.at("dns.servers", "dns.hosts", "routing.rules.0.outboundTag",
                "routing.rules.1.outboundTag", "routing.rules.2.domain", "routing.rules.3.ip", "routing.rules.4"))

        // The delay-test config has no TUN-only parts.
        assertEquals("null|null|\"9.9.9.9\"", json(CoreConfigManager.getV2rayConfig4Speedtest(app, guid)).at("inbounds.2", "fakedns", "dns.servers.0.address"))

        // A custom server's own sections win over the settings; Hysteria 1 cannot be built.
        val custom = store(ProfileItem(EConfigType.CUSTOM, remarks = "c"))
        MmkvManager.encodeServerRaw(custom, """{"outbounds":[{"protocol":"freedom","tag":"x"}],"routing":{"rules":[]}}""")
        // The custom config's outbounds and empty rules are kept as given, while its first inbound
        // port still comes from pref_socks_port.
        assertEquals("\"x\"|[]|20100", json(CoreConfigManager.getV2rayConfig(app, custom)).at("outbounds.0.tag", "routing.rules", "inbounds.0.port"))
        // A false status means the build failed, here for a HYSTERIA profile.
        assertFalse(CoreConfigManager.getV2rayConfig(app, store(ProfileItem(EConfigType.HYSTERIA, server = "h", serverPort = "1"))).status)
    }
}
