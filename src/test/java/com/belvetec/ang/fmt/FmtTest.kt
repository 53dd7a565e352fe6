/*
 * Tests the share-link codecs. Each protocol's link is parsed to a ProfileItem, turned back into a
 * link by its scheme plus the matching toUri, and parsed again to an equal item. Further tests
 * check rejected links and scheme aliases, reading a WireGuard .conf file, and taking remarks and
 * the first proxy address out of a custom JSON config. The parse helper picks the codec from the
 * link's scheme prefix, and share picks it from the item's config type.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64

class FmtTest {
    /**
     * Standard Base64 with padding, taken over the UTF-8 bytes that Kotlin's toByteArray gives by
     * default.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /** As AngConfigManager shares a server: its scheme, then the object's toUri. */
    private fun share(p: ProfileItem) = p.configType.protocolScheme + when (p.configType) {
        EConfigType.VMESS -> VmessFmt.toUri(p)
        EConfigType.SHADOWSOCKS -> ShadowsocksFmt.toUri(p)
        EConfigType.SOCKS -> SocksFmt.toUri(p)
        EConfigType.VLESS -> VlessFmt.toUri(p)
        EConfigType.TROJAN -> TrojanFmt.toUri(p)
        EConfigType.WIREGUARD -> WireguardFmt.toUri(p)
        else -> Hysteria2Fmt.toUri(p)
    }

    private val parsers = mapOf<EConfigType, (String) -> ProfileItem?>(
        EConfigType.VMESS to VmessFmt::parse, EConfigType.SHADOWSOCKS to ShadowsocksFmt::parse,
        EConfigType.SOCKS to SocksFmt::parse, EConfigType.VLESS to VlessFmt::parse, EConfigType.TROJAN to TrojanFmt::parse,
        EConfigType.WIREGUARD to WireguardFmt::parse, EConfigType.HYSTERIA2 to Hysteria2Fmt::parse,
    )

    /**
     * Takes the first EConfigType entry whose scheme starts the link, and getValue throws if that
     * type has no parser in the map. Empty schemes are skipped because every string starts with
     * "".
     */
    private fun parse(link: String) =
        parsers.getValue(EConfigType.entries.first { link.startsWith(it.protocolScheme) && it.protocolScheme != "" })(link)

    @Test
    fun eachProtocolParsesAndSharesBackToAnEquivalentLink() {
        val vmess = """{"v":"2","ps":"Узел 1","add":"a.example","port":443,"id":"id-1","aid":"0","net":"grpc",
            "type":"multi","path":"svc","tls":"tls","sni":"s.example"}"""
        // The links cover each encoding form: base64 user info, a plain 2022 method with a
        // percent-encoded key, a fully base64 legacy body with an IPv6 host, a bracketed IPv6
        // VLESS host with REALITY, a percent-encoded Trojan password, and WireGuard keys holding +
        // and /.
        val links = listOf(
            "vmess://" + b64(vmess),
            "ss://" + b64("aes-256-gcm:pw") + "@s.example:8388#SS%20one",
            "ss://2022-blake3-aes-128-gcm:k%3D@s.example:1#plain",
            "ss://" + b64("aes-128-gcm:p@ss@[2001:db8::1]:8388") + "#legacy",
            "socks://" + b64("u:p") + "@h.example:1080#S",
            "vless://id-2@[2001:db8::2]:8443?type=grpc&security=reality&sni=s.example&fp=chrome&pbk=K-e_y" +
                "&sid=ab&flow=xtls-rprx-vision&serviceName=svc&mode=gun#%D0%A1%D0%B5%D1%80%D0%B2%D0%B5%D1%80",
            "trojan://p%40ss@t.example:443?type=ws&path=%2Fws&host=h.example&allowInsecure=1#T",
            "wireguard://pr/iv+=@w.example:51820?publickey=pu+b/=&address=10.0.0.2/32,fd00::2/128&mtu=1280" +
                "&reserved=1,2,3#W",
            "hysteria2://pw@h.example:443?sni=s.example&insecure=1&obfs=salamander&obfs-password=op" +
                "&pinSHA256=AB&mport=1000-2000#H",
        )
        val items = links.map { parse(it)!! }
        // Sharing an item and parsing the link again must give an equal ProfileItem, so toUri may
        // not drop any field that parse reads.
        items.forEach { assertEquals(it, parse(share(it))) }

        // Kotlin lists destructure into at most five components, so the last four come from
        // drop(5).
        val (vm, ss, plain, legacy, socks) = items
        val (vless, trojan, wg, hy) = items.drop(5)
        // The vmess "type" lands in mode, and method falls back to "auto" when the JSON names no
        // cipher.
        assertEquals(listOf("Узел 1", "a.example", "443", "id-1", "multi", "svc", "auto"),
            listOf(vm.remarks, vm.server, vm.serverPort, vm.password, vm.mode, vm.path, vm.method))
        assertEquals(listOf("SS one", "aes-256-gcm", "pw"), listOf(ss.remarks, ss.method, ss.password))
        // "k%3D" in the user info decodes to "k=".
        assertEquals("k=", plain.password)
        // In the legacy form the whole body is decoded first, so the password keeps its "@" and
        // the host loses its brackets.
        assertEquals(listOf("2001:db8::1", "p@ss"), listOf(legacy.server, legacy.password))
        assertEquals(listOf("u", "p"), listOf(socks.username, socks.password))
        assertEquals(listOf("Сервер", "2001:db8::2", "reality", "K-e_y", "svc"),
            listOf(vless.remarks, vless.server, vless.security, vless.publicKey, vless.path))
        // allowInsecure=1 becomes insecure = true.
        assertEquals(listOf("p@ss", "tls", "/ws", true), listOf(trojan.password, trojan.security, trojan.path, trojan.insecure))
        // WireGuard keys keep "+" and "/" as written instead of being form-decoded, and mtu comes
        // back as an Int.
        assertEquals(listOf("pr/iv+=", "pu+b/=", "10.0.0.2/32,fd00::2/128", 1280),
            listOf(wg.secretKey, wg.publicKey, wg.localAddress, wg.mtu))
        assertEquals(listOf("op", "1000-2000", true), listOf(hy.obfsPassword, hy.portHopping, hy.insecure))
    }

    @Test
    fun invalidLinksGiveNullAndAliasesParse() {
        // Each of these gives null: an empty VLESS id, a missing port, port 70000 above 65535, an
        // empty host, a non-base64 vmess body, a non-numeric port, an ss body with no colon, an
        // undecodable ss body, a SOCKS link with no port, and a WireGuard link without its
        // parameters. The link is passed as the assert message, so a failure names it.
        listOf(
            "vless://@h.example:443", "vless://id@h.example", "trojan://p@h.example:70000", "trojan://p@:443",
            "vmess://not base64!", "vmess://" + b64("""{"add":"h.example","port":"x","id":"i"}"""),
            "ss://" + b64("nocolon") + "@h.example:1", "ss://%%%", "socks://h.example", "wireguard://k@h.example:1",
        ).forEach { assertNull(it, parse(it)) }
        // The socks5 and socks4 prefixes parse as SOCKS, and with no user info, username stays
        // null.
        val socks = SocksFmt.parse("socks5://h.example:1080#A")!!
        assertEquals(listOf(EConfigType.SOCKS, null, "A"), listOf(socks.configType, socks.username, socks.remarks))
        assertEquals("h.example", SocksFmt.parse("socks4://h.example:1080")?.server)
        assertEquals(EConfigType.HYSTERIA2, Hysteria2Fmt.parse("hy2://pw@h.example:443#x")?.configType)
    }

    @Test
    fun wireguardConfFileReadsInterfaceAndFirstPeer() {
        // The file tests several rules at once: keys match regardless of case, a trailing "#"
        // comment is dropped, the address list is rejoined without spaces, brackets are stripped
        // from an IPv6 endpoint, and only the first Peer is read.
        val conf = "[Interface]\nPrivateKey = priv=\nAddress = 10.0.0.2/32, fd00::2/128\nMTU = 1420 # small\n\n" +
            "[Peer]\npublickey = pub=\nEndpoint = [2001:db8::9]:51820\n[Peer]\nPublicKey = other=\nEndpoint = o.example:1\n"
        val p = WireguardFmt.parseWireguardConfFile(conf)!!
        assertEquals(listOf("priv=", "pub=", "10.0.0.2/32,fd00::2/128", 1420, "2001:db8::9", "51820"),
            listOf(p.secretKey, p.publicKey, p.localAddress, p.mtu, p.server, p.serverPort))
        // A file lacking Address and Endpoint gives null.
        assertNull(WireguardFmt.parseWireguardConfFile("[Interface]\nPrivateKey = k\n[Peer]\nPublicKey = p\n"))
    }

    @Test
    fun customConfigTakesRemarksAndFirstProxyOutbound() {
        // The freedom outbound is skipped. Server and port come from the first vnext entry of the
        // vless outbound, with the port kept as text.
        val vnext = CustomFmt.parse("""{"remarks":"R","outbounds":[{"protocol":"freedom","settings":{}},
            {"protocol":"vless","settings":{"vnext":[{"address":"v.example","port":443}]}}]}""")
        assertEquals(listOf(EConfigType.CUSTOM, "R", "v.example", "443"),
            listOf(vnext.configType, vnext.remarks, vnext.server, vnext.serverPort))
        // Without top-level remarks, remarks is "", and a servers array is read the same way as
        // vnext.
        val servers = CustomFmt.parse("""{"outbounds":[{"protocol":"trojan","settings":{"servers":[{"address":"t","port":8443}]}}]}""")
        assertEquals(listOf("", "t", "8443"), listOf(servers.remarks, servers.server, servers.serverPort))
        // Settings may also hold address and port directly.
        val flat = CustomFmt.parse("""{"remarks":"F","outbounds":[{"protocol":"hysteria","settings":{"address":"f","port":1}}]}""")
        assertEquals(listOf("f", "1"), listOf(flat.server, flat.serverPort))
        assertEquals(listOf("", null), CustomFmt.parse("""{"outbounds":[{"protocol":"dns"}]}""").let { listOf(it.remarks, it.server) })
    }
}
