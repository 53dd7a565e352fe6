/*
 * Accepts a subscription body only if it parses as one JSON config object or an array of them, and
 * returns those configs only when every one passes shape checks. Any parse error or failed require
 * is caught by runCatching and turned into an empty list, so callers never get a partial result.
 */
package com.belvetec.ang.subscription

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object XraySubscription {
    fun parse(body: String?): List<JsonObject> {
        if (body.isNullOrBlank()) return emptyList()
        // trim does not remove the byte-order mark, so the mark is dropped first and any
        // whitespace after it is trimmed again.
        val text = body.trim().removePrefix("\uFEFF").trimStart()
        // Text that cannot be a JSON object or array is rejected here without calling the parser.
        if (!text.startsWith("{") && !text.startsWith("[")) return emptyList()

        return runCatching {
            val root = JsonParser.parseString(text)
            val configs = if (root.isJsonArray) root.asJsonArray.toList() else listOf(root)
            // A top-level empty array fails here, so it gives an empty list like invalid input.
            require(configs.isNotEmpty())
            configs.map { element ->
                require(element.isJsonObject)
                val config = element.asJsonObject
                val outbounds = config["outbounds"]
                require(outbounds != null && outbounds.isJsonArray && outbounds.asJsonArray.size() > 0)
                outbounds.asJsonArray.forEach { item ->
                    require(item.isJsonObject)
                    val protocol = item.asJsonObject["protocol"]
                    // Every outbound needs a non-blank string protocol, and one bad entry rejects
                    // the whole body.
                    require(protocol != null && protocol.isJsonPrimitive && protocol.asJsonPrimitive.isString && protocol.asString.isNotBlank())
                }
                // inbounds and routing are optional, but when present they must have the expected
                // JSON type.
                config["inbounds"]?.let { require(it.isJsonArray) }
                config["routing"]?.let { require(it.isJsonObject) }
                config
            }
        }.getOrDefault(emptyList())
    }
}
