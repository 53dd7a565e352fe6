/*
 * Reads WireGuard peers from share links or wg-quick files and writes them back as links. The
 * private key travels as the link's account part and the peer's key as publickey.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType

object WireguardFmt {
    /** "wireguard://privateKey@host:port?publickey=…"; a peer without a public key is no WireGuard peer. */
    fun parse(link: String): ProfileItem? {
        // A link without a private key is refused.
        val l = FmtBase.split(link) ?: return null
        val q = l.query
        // A missing or empty publickey returns null from parse; an mtu that is not a number is
        // dropped.
        return ProfileItem(
            EConfigType.WIREGUARD, remarks = l.name, server = l.host, serverPort = l.port, secretKey = l.user,
            publicKey = q["publickey"]?.ifEmpty { null } ?: return null, preSharedKey = q["presharedkey"],
            localAddress = q["address"], reserved = q["reserved"], mtu = q["mtu"]?.toIntOrNull(),
        )
    }

    /**
     * join drops null and empty values, so mtu and the optional keys are written only when set.
     */
    fun toUri(p: ProfileItem): String = FmtBase.join(
        p.secretKey, p, listOf(
            "publickey" to p.publicKey, "address" to p.localAddress, "reserved" to p.reserved,
            "mtu" to p.mtu?.toString(), "presharedkey" to p.preSharedKey,
        )
    )

    /** A wg-quick file: [Interface] and its first [Peer]; keys are case-insensitive, '#' starts a comment. */
    fun parseWireguardConfFile(text: String): ProfileItem? {
        // Sections are keyed by their lowercased header line, so "[Peer]" and "[peer]" share one
        // map.
        val sections = mutableMapOf<String, MutableMap<String, String>>()
        // Keys before any header go into this first map, which no section refers to.
        var section = mutableMapOf<String, String>()
        // Text after '#' is cut before each line is read; putIfAbsent keeps a key's first value,
        // and a second [Peer] reuses the same map, so the first peer's keys win.
        text.lines().map { it.substringBefore('#').trim() }.forEach { line ->
            if (line.startsWith("[")) section = sections.getOrPut(line.lowercase()) { mutableMapOf() }
            else if ('=' in line) section.putIfAbsent(line.substringBefore('=').trim().lowercase(), line.substringAfter('=').trim())
        }
        val face = sections["[interface]"] ?: return null
        val peer = sections["[peer]"] ?: return null
        // The endpoint goes through hostPort, so "[fd00::1]:51820" gives host fd00::1 and port
        // "51820".
        val (host, port) = FmtBase.hostPort(peer["endpoint"].orEmpty()) ?: return null
        return ProfileItem(
            EConfigType.WIREGUARD, server = host, serverPort = port,
            secretKey = face["privatekey"] ?: return null, publicKey = peer["publickey"] ?: return null,
            preSharedKey = peer["presharedkey"], localAddress = face["address"]?.replace(" ", ""),
            mtu = face["mtu"]?.toIntOrNull(),
        )
    }
}
