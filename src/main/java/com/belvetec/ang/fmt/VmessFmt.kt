/*
 * Reads and writes VMess links, whose body is base64 of a flat JSON object; parse maps its short
 * keys onto a ProfileItem and toUri writes the same keys back.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.Utils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64

/** "vmess://" + base64 of the v2 JSON object; its "type" is the header type, or the mode of grpc/xhttp. */
object VmessFmt {
    /**
     * Decides which field the JSON "type" key maps to, in both parse and toUri.
     */
    private fun moded(network: String?) = network == "grpc" || network == "xhttp"

    /**
     * Any decoding or JSON failure gives null instead of throwing.
     */
    fun parse(link: String): ProfileItem? = runCatching {
        val j = JsonParser.parseString(Utils.decode(link.substringAfter("://"))).asJsonObject
        // Only primitive values count, and empty strings read as missing, so "port": "" counts as
        // absent.
        fun v(key: String) = j.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotEmpty() }
        val net = v("net") ?: "tcp"
        // A missing address, id or valid port returns null from parse itself; the name is
        // percent-unescaped, and scy defaults to auto.
        ProfileItem(
            EConfigType.VMESS, remarks = FmtBase.unescape(v("ps").orEmpty()),
            server = v("add") ?: return null, serverPort = FmtBase.port(v("port")) ?: return null,
            password = v("id") ?: return null, method = v("scy") ?: "auto", network = net,
            headerType = v("type").takeUnless { moded(net) }, mode = v("type").takeIf { moded(net) },
            host = v("host"), path = v("path"), security = v("tls"), sni = v("sni"), alpn = v("alpn"), fingerPrint = v("fp"),
        )
    }.getOrNull()

    fun toUri(p: ProfileItem): String {
        val j = JsonObject()
        // Every key is written, with null values as empty strings; aid is always "0".
        listOf(
            "v" to "2", "ps" to p.remarks, "add" to p.server, "port" to p.serverPort, "id" to p.password, "aid" to "0",
            "scy" to p.method, "net" to p.network, "type" to if (moded(p.network)) p.mode else p.headerType,
            "host" to p.host, "path" to p.path, "tls" to p.security, "sni" to p.sni, "alpn" to p.alpn, "fp" to p.fingerPrint,
        ).forEach { (key, value) -> j.addProperty(key, value.orEmpty()) }
        // Standard base64 with padding, not the URL-safe form of FmtBase.base64.
        return Base64.getEncoder().encodeToString(j.toString().toByteArray())
    }
}
