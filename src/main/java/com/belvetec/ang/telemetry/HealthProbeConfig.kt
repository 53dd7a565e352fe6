/*
 * Rewrites a JSON proxy config so that a local health probe can send traffic through the config's
 * own proxies. prepare parses the config and picks the probeable proxy outbounds. It can enable
 * per-outbound traffic stats, and it adds a password-protected HTTP inbound on loopback. A routing
 * rule placed first sends that inbound to the main proxy, or to the balancer behind a catch-all
 * TCP rule. It returns the rewritten JSON with the tags to measure, or the untouched content
 * marked unavailable.
 */
package com.belvetec.ang.telemetry

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object HealthProbeConfig {
    /**
     * Result of prepare; candidateTags defaults to every proxy tag, which is what the unavailable
     * result reports.
     */
    data class Prepared(
        val content: String,
        val available: Boolean,
        val proxyTags: Set<String>,
        val statsAvailable: Boolean,
        val candidateTags: Set<String> = proxyTags,
        val tcpTargets: Map<String, TcpTarget> = emptyMap(),
    )

    /**
     * inboundTag names the probe inbound and its rule, and also any copied balancer, which is
     * tagged "<inboundTag>-balancer".
     */
    fun prepare(
        content: String,
        port: Int,
        password: String,
        inboundTag: String,
        enableTrafficStats: Boolean = true,
    ): Prepared {
        val root = JsonParser.parseString(content).asJsonObject
        /**
         * Non-object entries are ignored, and a missing outbounds array yields an empty list.
         */
        val outbounds = root.getAsJsonArray("outbounds")?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
        val nonSystemTags = outbounds.filterNot {
            it["protocol"]?.asString in setOf("freedom", "blackhole", "dns", "loopback")
        }
        // Outbounds that are only used as hops of a chain are not probed on their own
        val excludedTags = nonSystemTags.mapNotNull { proxy ->
            TcpTargets.run { proxy.obj("proxySettings")?.string("tag") }
        }.toSet() + nonSystemTags.mapNotNull { proxy ->
            TcpTargets.run { proxy.obj("streamSettings")?.obj("sockopt")?.string("dialerProxy") }
        }.toSet()
        /**
         * Tags used as a hop by another outbound are dropped, so if "a" dials through "b", only
         * "a" remains.
         */
        val proxyTags = nonSystemTags.mapNotNull { it["tag"]?.asString }.filter { it !in excludedTags }.toSet()
        /**
         * The main tag is the first non-system outbound even if it is a chain hop; without a
         * non-blank tag, nothing is rewritten.
         */
        val mainTag = nonSystemTags.firstOrNull()?.get("tag")?.asString?.takeIf { it.isNotBlank() }
            ?: return Prepared(content, false, proxyTags, false)

        /**
         * Existing stats and policy objects are kept and extended rather than replaced.
         */
        if (enableTrafficStats && proxyTags.isNotEmpty()) {
            root.objectOrCreate("stats")
            val system = root.objectOrCreate("policy").objectOrCreate("system")
            system.addProperty("statsOutboundUplink", true)
            system.addProperty("statsOutboundDownlink", true)
        }
        /**
         * True only when stats were requested, there are proxy tags, and both outbound flags end
         * up true in the config.
         */
        val statsAvailable = enableTrafficStats && proxyTags.isNotEmpty() && root.get("stats")?.isJsonObject == true && root.get("policy")
            ?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("system")?.takeIf { it.isJsonObject }?.asJsonObject?.let { system ->
                system["statsOutboundUplink"]?.asBoolean == true && system["statsOutboundDownlink"]?.asBoolean == true
            } == true

        val routing = root.getAsJsonObject("routing") ?: JsonObject().also { root.add("routing", it) }
        val existingRules = routing.getAsJsonArray("rules") ?: JsonArray()
        // A catch-all TCP rule that routes through a balancer
        val directBalancerTag = existingRules.firstNotNullOfOrNull { element ->
            val rule = element.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: return@firstNotNullOfOrNull null
            // Any extra condition such as domain or ip means the rule is not catch-all, so it is
            // skipped.
            if (rule.keySet().any { it !in setOf("type", "network", "port", "balancerTag") }) return@firstNotNullOfOrNull null
            // A port counts only as the whole range, written as "0-65535" or "1-65535".
            if (rule.has("port") && rule["port"].asString !in setOf("0-65535", "1-65535")) return@firstNotNullOfOrNull null
            // Network is a comma list, so "tcp,udp" qualifies but "udp" does not.
            if (rule.has("network") && "tcp" !in rule["network"].asString.split(',')) return@firstNotNullOfOrNull null
            // A qualifying rule without balancerTag yields null, so the search moves on to later
            // rules.
            rule["balancerTag"]?.asString
        }
        val probeRule = JsonObject().apply {
            addProperty("type", "field")
            add("inboundTag", JsonArray().apply { add(inboundTag) })
            if (directBalancerTag != null) {
                addProperty("balancerTag", directBalancerTag)
            } else {
                addProperty("outboundTag", mainTag)
            }
        }
        /**
         * Rules are rebuilt with the probe rule first, so no existing rule can capture probe
         * traffic.
         */
        routing.add("rules", JsonArray().apply {
            add(probeRule)
            existingRules.forEach(this::add)
        })

        val inbounds = root.getAsJsonArray("inbounds") ?: JsonArray().also { root.add("inbounds", it) }
        /**
         * The HTTP inbound binds to loopback and requires user "probe" with the given password.
         */
        inbounds.add(JsonObject().apply {
            addProperty("tag", inboundTag)
            addProperty("listen", "127.0.0.1")
            addProperty("port", port)
            addProperty("protocol", "http")
            add("settings", JsonObject().apply {
                add("accounts", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("user", "probe")
                        addProperty("pass", password)
                    })
                })
            })
        })

        /**
         * Null when no catch-all balancer rule was found or no balancer carries that tag.
         */
        val directBalancer = (routing.get("balancers")?.takeIf(JsonElement::isJsonArray)?.asJsonArray
            ?.firstOrNull { it.isJsonObject && TcpTargets.run { it.asJsonObject.string("tag") } == directBalancerTag }
            ?.asJsonObject)
        /**
         * Only primitive selectors are kept; they act as tag prefixes below.
         */
        val directBalancerSelectors = directBalancer?.get("selector")?.takeIf(JsonElement::isJsonArray)?.asJsonArray
            ?.mapNotNull { it.takeIf(JsonElement::isJsonPrimitive)?.asString }.orEmpty()
        val fallbackTag = TcpTargets.run { directBalancer?.string("fallbackTag") }
        // If the balancer falls back to a system outbound, give the probe its own copy falling back to the main proxy
        if (directBalancer != null && fallbackTag != null && outbounds.any {
                TcpTargets.run { it.string("tag") } == fallbackTag &&
                    TcpTargets.run { it.string("protocol") } in setOf("freedom", "dns", "blackhole", "loopback")
            }) {
            // The balancers array exists here because directBalancer came from it; the original
            // balancer stays untouched for normal traffic.
            routing.getAsJsonArray("balancers").add(directBalancer.deepCopy().apply {
                addProperty("tag", "$inboundTag-balancer")
                addProperty("fallbackTag", mainTag)
            })
            probeRule.addProperty("balancerTag", "$inboundTag-balancer")
        }

        /**
         * With a balancer, the candidates are proxy tags matching any selector prefix, so selector
         * "hk" over {"hk-1", "jp-1"} gives {"hk-1"}; otherwise only the main tag is a candidate.
         */
        val selectedTags = if (directBalancerTag == null) {
            setOf(mainTag)
        } else {
            proxyTags.filterTo(mutableSetOf()) { tag -> directBalancerSelectors.any { tag.startsWith(it) } }
        }
        return Prepared(
            content = root.toString(),
            available = true,
            proxyTags = proxyTags,
            statsAvailable = statsAvailable,
            candidateTags = selectedTags,
            tcpTargets = TcpTargets.fromOutbounds(outbounds),
        )
    }

    /**
     * Returns the named child object, adding an empty one when the key is absent or JSON null.
     */
    private fun JsonObject.objectOrCreate(name: String): JsonObject {
        val element = get(name)
        if (element != null && !element.isJsonNull) {
            element.asJsonObject?.let { return it }
        }
        return JsonObject().also { add(name, it) }
    }
}
