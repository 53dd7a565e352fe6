/*
 * Turns a whole core config in JSON into a CUSTOM profile item that carries the config's remarks
 * and, when present, the address and port of the first outbound that is not a local protocol.
 */
package com.belvetec.ang.fmt

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.google.gson.JsonParser

object CustomFmt {
    /**
     * Outbound protocols that lead to no remote server; the first outbound not in this set is
     * taken as the proxy.
     */
    private val local = setOf("freedom", "blackhole", "dns", "loopback")

    /**
     * A whole Xray config stays the server's raw text; the item only names it and carries the first
     * proxy outbound's address so diagnostics and import selection can tell servers apart. A config
     * of an unexpected shape still gives an item, with what could be read.
     */
    fun parse(json: String): ProfileItem {
        val item = ProfileItem(EConfigType.CUSTOM)
        // Any failure, such as text that is not JSON or an outbound that is not an object, is
        // swallowed, and the fields set before it are kept.
        runCatching {
            val root = JsonParser.parseString(json).asJsonObject
            item.remarks = root.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
            val outbound = root.getAsJsonArray("outbounds")?.map { it.asJsonObject }
                ?.firstOrNull { it.get("protocol")?.asString !in local } ?: return item
            val settings = outbound.getAsJsonObject("settings") ?: return item
            // vnext is checked before servers, and the first entry is used; without either list,
            // address and port are read from settings itself.
            val target = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))
                ?.firstOrNull()?.asJsonObject ?: settings
            item.server = target.get("address")?.asString
            // asString turns a numeric port into its digits, so 443 becomes "443".
            item.serverPort = target.get("port")?.asString
        }
        return item
    }
}
