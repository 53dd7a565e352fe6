/*
 * Cuts raw event maps down to the fields a JSON schema allows, and derives metric records from
 * cleaned events. It also holds hashing and error-classification helpers. The schema must contain
 * an "enums" object and "numbers" and "booleans" arrays, or clean throws. metric expects an event
 * that clean produced, plus a context map such as the one from Diagnostics.probeContext.
 */
package com.belvetec.ang.diagnostics

import com.google.gson.JsonObject
import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import javax.net.ssl.SSLException

class ReportSchema(private val schema: JsonObject) {
    /**
     * Any key not named in the schema is dropped. Enum values must exactly match an allowed
     * string. Numbers become doubles and must be finite and within 0 to 1e13, so elapsed 1500L
     * becomes 1500.0 and -5 is dropped. profile and member are kept only when they are exactly 16
     * lowercase hex characters.
     */
    fun clean(input: Map<String, Any?>, time: Long): JsonObject {
        val event = JsonObject().apply { addProperty("time", time.coerceAtLeast(0L)) }
        schema.getAsJsonObject("enums").entrySet().forEach { (name, values) ->
            val value = input[name] as? String ?: return@forEach
            if (values.asJsonArray.any { it.asString == value }) event.addProperty(name, value)
        }
        schema.getAsJsonArray("numbers").forEach {
            val value = (input[it.asString] as? Number)?.toDouble()
            if (value != null && value.isFinite() && value in 0.0..1.0e13) event.addProperty(it.asString, value)
        }
        listOf("profile", "member").forEach { key ->
            (input[key] as? String)?.takeIf { it.matches(Regex("[a-f0-9]{16}")) }?.let { event.addProperty(key, it) }
        }
        schema.getAsJsonArray("booleans").forEach {
            (input[it.asString] as? Boolean)?.let { value -> event.addProperty(it.asString, value) }
        }
        return event
    }

    /**
     * Returns null when stage is missing or not in metricStages. scope defaults to client, and an
     * unknown scope is rejected. Working on a deep copy keeps the event unchanged while profile
     * and member are stripped. Keys must be 32 lowercase hex characters. Server scope needs
     * serverKey, and routing scope needs contextKey. Any scope other than server drops serverKey
     * but keeps a valid contextKey.
     */
    fun metric(event: JsonObject, context: Map<String, String>): JsonObject? {
        val stage = event.get("stage")?.asString ?: return null
        if (stage !in metricStages) return null
        val scope = context["scope"] ?: "client"
        if (scope !in setOf("server", "routing", "client")) return null
        val metric = event.deepCopy()
        metric.remove("profile"); metric.remove("member")
        metric.addProperty("scope", scope)
        for (name in listOf("serverKey", "contextKey")) {
            context[name]?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }?.let { metric.addProperty(name, it) }
        }
        if ((scope == "server" && !metric.has("serverKey")) || (scope == "routing" && !metric.has("contextKey"))) return null
        if (scope != "server") metric.remove("serverKey")
        return metric
    }

    companion object {
        val metricStages = setOf(
            "probe", "health", "speed", "sample", "traffic", "connected", "degraded",
            "recovering", "connect-failed", "error", "core-exit", "worker-exit"
        )

        /**
         * Gives the SHA-256 digest as lowercase hex, cut to its first 32 characters (16 bytes).
         * toByteArray uses UTF-8.
         */
        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
                "%02x".format(it)
            }.take(32)

        /**
         * Inputs are normalized first, so "Host.Name." and "host.name" give the same key. A blank
         * network is treated as tcp and a blank security as none.
         */
        fun serverKey(protocol: String, address: String, port: Int, network: String, security: String): String =
            hash(listOf("pro1-server-v1", protocol, address.lowercase().removeSuffix("."), port.toString(),
                network.ifBlank { "tcp" }, security.ifBlank { "none" }).joinToString("\n"))

        /**
         * Exception types are checked first, then message substrings in order, and the first match
         * wins. So "tls handshake timeout" maps to TIMEOUT, and any message containing
         * "certificate" gives TLS_CERTIFICATE_ERROR before the generic TLS check runs.
         */
        fun errorCode(error: Throwable): String = when (error) {
            is SocketTimeoutException -> "TIMEOUT"
            is UnknownHostException -> "DNS_LOOKUP_FAILED"
            is SSLException -> "TLS_ERROR"
            is ConnectException -> "CONNECTION_REFUSED"
            is SecurityException -> "ACCESS_DENIED"
            is FileNotFoundException -> "FILE_MISSING"
            else -> when {
                error.message.orEmpty().lowercase().let { it.contains("timeout") || it.contains("deadline exceeded") } -> "TIMEOUT"
                error.message.orEmpty().lowercase().let { it.contains("no such host") || it.contains("dns lookup") } -> "DNS_LOOKUP_FAILED"
                error.message.orEmpty().lowercase().contains("connection refused") -> "CONNECTION_REFUSED"
                error.message.orEmpty().lowercase().let { it.contains("network is unreachable") || it.contains("network unreachable") } -> "NETWORK_UNREACHABLE"
                error.message.orEmpty().lowercase().contains("connection reset") -> "CONNECTION_RESET"
                error.message.orEmpty().lowercase().contains("certificate") -> "TLS_CERTIFICATE_ERROR"
                error.message.orEmpty().lowercase().let { it.contains("tls") || it.contains("handshake") } -> "TLS_ERROR"
                error.message.orEmpty().lowercase().contains("address already in use") -> "ADDRESS_IN_USE"
                else -> "CORE_ERROR"
            }
        }
    }
}
