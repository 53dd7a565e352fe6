/*
 * Holds the helpers the link formats share. split breaks a link into a Link, hostPort and port
 * check the address, unescape and escape handle percent coding, and join builds a link back
 * without its scheme. readStream and streamQuery read and write the same transport and TLS keys,
 * so a VLESS or Trojan item keeps them through a parse followed by toUri.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64

/** A share link "scheme://user@host:port?query#name" taken apart, every part already unescaped. */
internal class Link(val user: String, val host: String, val port: String, val query: Map<String, String>, val name: String)

/**
 * Share links are split by hand: real ones carry unescaped names, keys with '/' and '+', and
 * bracketed IPv6 hosts that java.net.URI rejects.
 */
internal object FmtBase {
    fun split(link: String, needUser: Boolean = true): Link? {
        // Everything after the first "://".
        val body = link.substringAfter("://")
        // '#' is cut before '?', so a '?' inside the name does not start a query.
        val main = body.substringBefore('#')
        val rest = main.substringBefore('?')
        // The last '@' divides account from address, so "a@b@host:1" gives the account "a@b"; with
        // no '@' the account is empty.
        val user = unescape(rest.substringBeforeLast('@', ""))
        if (needUser && user.isEmpty()) return null
        // Anything after a '/' in the address part is dropped, so "host:443/x" gives host "host"
        // and port "443".
        val (host, port) = hostPort(rest.substringAfterLast('@').substringBefore('/')) ?: return null
        // Pairs without '=' are dropped, and each pair splits at its first '=', so "k=a=b" maps k
        // to "a=b"; for a repeated key the last value wins.
        val query = main.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { unescape(it.substringBefore('=')) to unescape(it.substringAfter('=')) }
        return Link(user, host, port, query, unescape(body.substringAfter('#', "")))
    }

    /** "host:port" or "[v6]:port"; null without a host or with a port outside 1..65535. */
    fun hostPort(text: String): Pair<String, String>? {
        // The port is the text after the last ':', which lets a bracketed IPv6 host keep its own
        // colons.
        val port = port(text.substringAfterLast(':', "")) ?: return null
        // Brackets are stripped, so "[::1]:8080" gives host "::1"; join adds them back for any
        // host that holds ':'.
        val host = text.substringBeforeLast(':').removeSurrounding("[", "]")
        return if (host.isEmpty()) null else host to port
    }

    /**
     * Null for null, non-numeric or out-of-range text; the number is written out again, so "0443"
     * becomes "443".
     */
    fun port(text: String?): String? = text?.toIntOrNull()?.takeIf { it in 1..65_535 }?.toString()

    /** Percent escapes only: a '+' stays itself, as base64 keys in queries need. */
    fun unescape(text: String): String =
        runCatching { URLDecoder.decode(text.replace("+", "%2B"), "UTF-8") }.getOrDefault(text)

    /**
     * URLEncoder writes a space as '+', which unescape would keep as a plus, so spaces become %20
     * for the round trip to hold.
     */
    fun escape(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")

    /**
     * The URL-safe alphabet without padding needs no percent escaping inside the account part.
     */
    fun base64(text: String): String = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())

    /** The link without its scheme; empty query values are left out. */
    fun join(user: String?, p: ProfileItem, query: List<Pair<String, String?>> = emptyList()): String {
        // A host holding ':' is an IPv6 literal and gets brackets so the port separator stays
        // clear.
        val host = p.server.orEmpty().let { if (':' in it) "[$it]" else it }
        // Keys go out as given and only values are escaped; pairs with a null or empty value are
        // skipped.
        val q = query.filter { !it.second.isNullOrEmpty() }.joinToString("&") { "${it.first}=${escape(it.second!!)}" }
        // The '#' and the name are always written, even when remarks is empty.
        return (if (user.isNullOrEmpty()) "" else escape(user) + "@") + "$host:${p.serverPort}" +
            (if (q.isEmpty()) "" else "?$q") + "#" + escape(p.remarks)
    }

    /**
     * The query key that carries ProfileItem.path depends on the transport: serviceName for grpc,
     * seed for kcp, path otherwise.
     */
    private fun pathKey(network: String?) = when (network) { "grpc" -> "serviceName"; "kcp" -> "seed"; else -> "path" }

    /** Transport and TLS/REALITY parameters as VLESS and Trojan links share them. */
    fun readStream(p: ProfileItem, q: Map<String, String>, security: String) {
        // Set first because pathKey below reads the transport; a link without a type is tcp.
        p.network = q["type"] ?: "tcp"
        p.headerType = q["headerType"]
        p.host = q["host"]
        p.path = q[pathKey(p.network)]
        p.mode = q["mode"]
        // "none" and a missing security both fall back to the caller's default, which is "tls" for
        // Trojan and empty for VLESS.
        p.security = q["security"]?.takeUnless { it == "none" } ?: security
        p.sni = q["sni"]
        p.alpn = q["alpn"]
        p.fingerPrint = q["fp"]
        p.publicKey = q["pbk"]
        p.shortId = q["sid"]
        p.spiderX = q["spx"]
        p.flow = q["flow"]
        // Only "1" and "true" give true; any other value gives false, and a missing key leaves
        // null.
        p.insecure = q["allowInsecure"]?.let { it == "1" || it == "true" }
    }

    /**
     * Each key mirrors one that readStream reads; join drops the empty values, and allowInsecure
     * is sent as "1" only when set.
     */
    fun streamQuery(p: ProfileItem): List<Pair<String, String?>> = listOf(
        "type" to p.network, "security" to p.security, "sni" to p.sni, "fp" to p.fingerPrint,
        "pbk" to p.publicKey, "sid" to p.shortId, "spx" to p.spiderX, "flow" to p.flow,
        "headerType" to p.headerType, "host" to p.host, pathKey(p.network) to p.path, "mode" to p.mode,
        "alpn" to p.alpn, "allowInsecure" to if (p.insecure == true) "1" else null,
    )
}
