/*
 * Finds LTE proxy chains in parsed configs, keys each by a content hash, and keeps a list of
 * entries with check results that can be joined into one load-balanced config. extract picks
 * outbounds by a document's remarks or meta flag, pins each with pin into a standalone config and
 * hashes a normalized copy. merge folds a fresh extract into the stored list, checked records one
 * probe, eligible filters the list, and automatic builds a balancer config from a template.
 * Entries are immutable, and each function returns a new list or object.
 */
package com.belvetec.ang.lte

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

object LteCatalog {
    /**
     * One stored chain: key is the SHA-256 hex of its normalized outbounds, config the pinned
     * JSON, seen the time of the extract that last produced it, success the time of the last good
     * check or 0, failures the count since the last success, latency -1 after a failure without a
     * measurement.
     */
    data class Entry(
        val key: String,
        val name: String,
        val config: String,
        val seen: Long,
        val success: Long = 0,
        val checked: Long = 0,
        val failures: Int = 0,
        val latency: Long = 0
    )

    /**
     * Matches only as a whole token, so "LTE Moscow" matches but "ALTERNATE" does not, because the
     * letter before LTE breaks the boundary.
     */
    private val manual = Regex("(?:^|[^\\p{L}\\p{N}])(?:LTE|4G|Обход БС)(?:$|[^\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
    /**
     * Matches an auto word and lte in either order anywhere, e.g. "LTE auto" or "Auto-LTE pool".
     */
    private val automatic = Regex("(?:авто|auto).*lte|lte.*(?:авто|auto)", RegexOption.IGNORE_CASE)
    private val excluded = setOf("freedom", "blackhole", "dns", "loopback")

    fun isAuto(name: String) = automatic.containsMatchIn(name)
    fun isManual(name: String) = !isAuto(name) && manual.containsMatchIn(name)
    /**
     * Auto names give 0, plain names 1, manual names 2; a name matching both patterns counts as
     * auto, since isManual rejects auto names first.
     */
    fun rank(name: String) = if (isAuto(name)) 0 else if (isManual(name)) 2 else 1
    /**
     * Gives "" for a missing, null, object or array value, so lookups of odd shapes never throw.
     */
    private fun text(obj: JsonObject, key: String) = obj[key].takeIf { it?.isJsonPrimitive == true }?.asString.orEmpty()

    /**
     * Order is kept, so take(1) in extract means the first non-excluded outbound.
     */
    private fun proxies(config: JsonObject) = config.getAsJsonArray("outbounds").map { it.asJsonObject }.filter { text(it, "protocol") !in excluded }

    // Key-sorted serialization so equal chains produce the same hash regardless of field order
    private fun canonical(element: JsonElement): String = when {
        // Keys are quoted through Gson so keys with quotes or commas cannot collide;
        // {"b":1,"a":[2]} becomes {"a":[2],"b":1}. Array order is kept.
        element.isJsonObject -> element.asJsonObject.keySet().sorted().joinToString(",", "{", "}") { "${Gson().toJson(it)}:${canonical(element.asJsonObject[it])}" }
        element.isJsonArray -> element.asJsonArray.joinToString(",", "[", "]") { canonical(it) }
        else -> element.toString()
    }

    /**
     * Lowercase hex over UTF-8 bytes, always 64 characters; extract shows the first 8.
     */
    fun hash(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Results from all documents are deduplicated by key, keeping the first, so a chain listed
     * twice yields one entry.
     */
    fun extract(documents: List<JsonObject>, now: Long): List<Entry> = documents.flatMap { doc ->
        val remarks = text(doc, "remarks")
        val meta = doc["meta"]?.takeIf { it.isJsonObject }?.asJsonObject
        val list = when {
            // The meta flag forces manual mode even when remarks say auto; manual takes only the
            // first proxy, auto takes every proxy tagged lte…, anything else nothing.
            meta?.get("lteManual")?.asInt == 1 || isManual(remarks) -> proxies(doc).take(1)
            isAuto(remarks) -> proxies(doc).filter { text(it, "tag").startsWith("lte") }
            else -> emptyList()
        }
        list.map {
            // pin puts the chosen outbound first, so it always becomes route-0 below.
            val tagged = pin(doc, text(it, "tag"))
            // Normalize tags and drop keep-alive tweaks so the hash depends only on the chain itself
            val array = tagged.getAsJsonArray("outbounds").deepCopy()
            // Tags are renamed by position, e.g. lte-a and relay become route-0 and route-1, so
            // chains named differently hash alike.
            val map = array.mapIndexed { index, el -> text(el.asJsonObject, "tag") to "route-$index" }.toMap()
            array.forEach { el ->
                val node = el.asJsonObject
                node.addProperty("tag", map.getValue(text(node, "tag")))
                node["proxySettings"]?.takeIf { n -> n.isJsonObject }?.asJsonObject?.let { s -> map[text(s, "tag")]?.let { s.addProperty("tag", it) } }
                node["streamSettings"]?.takeIf { n -> n.isJsonObject }?.asJsonObject?.let { stream ->
                    stream["sockopt"]?.takeIf { n -> n.isJsonObject }?.asJsonObject?.let { sockopt ->
                        map[text(sockopt, "dialerProxy")]?.let { sockopt.addProperty("dialerProxy", it) }
                        // Only the hashed copy loses these keys; the stored config keeps them.
                        listOf("tcpKeepAliveIdle", "tcpKeepAliveInterval", "tcpNoDelay").forEach(sockopt::remove)
                        if (sockopt.size() == 0) stream.remove("sockopt")
                    }
                }
            }
            val hashed = hash(canonical(array))
            // A single non-auto pick keeps the document's remarks as its name; other picks get
            // "LTE · " plus the first 8 hex digits of the key.
            Entry(hashed, if (list.size == 1 && !isAuto(remarks)) remarks else "LTE · ${hashed.take(8)}", tagged.toString(), now)
        }
    }.distinctBy { it.key }

    // Builds a standalone config holding the given outbound and every outbound it chains through
    fun pin(config: JsonObject, tag: String): JsonObject {
        // With duplicate tags the last outbound wins.
        val map = config.getAsJsonArray("outbounds").map { it.asJsonObject }.associateBy { text(it, "tag") }
        val set = linkedSetOf<String>()
        fun include(member: String) {
            // The linked set stops cycles and repeats and keeps depth-first order with the
            // requested tag first.
            if (!set.add(member)) return
            // An unknown reference throws IllegalArgumentException, which aborts the whole extract
            // call.
            val obj = requireNotNull(map[member]) { "Missing LTE chain member" }
            obj["proxySettings"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { text(it, "tag").takeIf(String::isNotBlank)?.let(::include) }
            obj["streamSettings"]?.takeIf { it.isJsonObject }?.asJsonObject?.get("sockopt")?.takeIf { it.isJsonObject }?.asJsonObject?.let { text(it, "dialerProxy").takeIf(String::isNotBlank)?.let(::include) }
        }
        include(tag)
        return JsonObject().apply {
            addProperty("remarks", text(config, "remarks"))
            // No inbounds and one rule sending all TCP and UDP traffic to the tag make the config
            // route everything through this chain.
            add("inbounds", JsonArray())
            add("outbounds", JsonArray().apply { set.forEach { add(map.getValue(it).deepCopy()) } })
            add("routing", JsonObject().apply {
                add("rules", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("type", "field")
                        addProperty("network", "tcp,udp")
                        addProperty("outboundTag", tag)
                    })
                })
            })
            config["dns"]?.let { add("dns", it.deepCopy()) }
            add("log", JsonObject().apply { addProperty("loglevel", "none") })
        }
    }

    fun merge(old: List<Entry>, fresh: List<Entry>, now: Long): List<Entry> {
        val map = old.associateBy { it.key }
        // Check history carries over for known keys while seen becomes now; old key k with
        // failures 2 plus fresh k gives failures 2, seen = now.
        val list = fresh.distinctBy { it.key }.map {
            val prev = map[it.key]
            if (prev == null) it.copy(seen = now)
            else it.copy(seen = now, success = prev.success, checked = prev.checked, failures = prev.failures, latency = prev.latency)
        }
        val keys = list.map(Entry::key).toSet()
        // Chains missing from the fresh list stay at the end with their older seen, so eligible
        // drops them unless they ever succeeded.
        return list + old.filterNot { it.key in keys }
    }

    fun checked(entries: List<Entry>, key: String, ok: Boolean, now: Long, latency: Long = 0): List<Entry> =
        entries.map { item ->
            if (item.key != key) item
            else item.copy(
                success = if (ok) now else item.success,
                checked = now,
                failures = if (ok) 0 else item.failures + 1,
                latency = when {
                    // A positive measurement always wins; otherwise success keeps the old value
                    // and failure stores -1, e.g. a failure with failures 2 gives failures 3,
                    // latency -1.
                    latency > 0 -> latency
                    ok -> item.latency
                    else -> -1
                }
            )
        }

    /**
     * Keeps chains from the extract stamped sourceAt, plus any chain that passed a check, as
     * success stays 0 until then.
     */
    fun eligible(entries: List<Entry>, sourceAt: Long) = entries.filter { it.seen == sourceAt || it.success > 0 }

    fun automatic(template: JsonObject, entries: List<Entry>): JsonObject {
        // An empty pool throws IllegalArgumentException; the balancer fallback needs lte-member-0.
        require(entries.isNotEmpty())
        return template.deepCopy().apply {
            val outs = JsonArray()
            entries.distinctBy(Entry::key).forEachIndexed { i, e ->
                val proxies = JsonParser.parseString(e.config).asJsonObject.getAsJsonArray("outbounds").map { it.asJsonObject }
                // Each stored config came from pin, so outbound 0 is the chain head and becomes
                // lte-member-i; later ones become hops such as lte-hop-2-1, which do not start
                // with lte-member-.
                val map = proxies.mapIndexed { j, p -> text(p, "tag") to if (j == 0) "lte-member-$i" else "lte-hop-$i-$j" }.toMap()
                proxies.forEach { proxy ->
                    outs.add(proxy.deepCopy().apply {
                        addProperty("tag", map.getValue(text(proxy, "tag")))
                        get("proxySettings")?.takeIf { it.isJsonObject }?.asJsonObject?.let { s -> map[text(s, "tag")]?.let { s.addProperty("tag", it) } }
                        get("streamSettings")?.takeIf { it.isJsonObject }?.asJsonObject?.let { s -> s["sockopt"]?.takeIf(JsonElement::isJsonObject)?.asJsonObject?.let { so -> map[text(so, "dialerProxy")]?.let { so.addProperty("dialerProxy", it) } } }
                    })
                }
            }
            addProperty("remarks", "🇷🇺 Авто LTE (Обход БС) ⚡")
            add("outbounds", outs)
            remove("burstObservatory")
            remove("remnawave")
            // Routing is replaced, not merged: all traffic goes to the lte-auto balancer, which
            // picks among heads by least ping and falls back to lte-member-0.
            add("routing", JsonObject().apply {
                addProperty("domainStrategy", "AsIs")
                add("balancers", JsonArray().apply { add(JsonObject().apply {
                    addProperty("tag", "lte-auto")
                    // A prefix shared by every head tag, lte-member-0, lte-member-1 and so on, so
                    // hops are never selected.
                    add("selector", JsonArray().apply { add("lte-member-") })
                    addProperty("fallbackTag", "lte-member-0")
                    add("strategy", JsonObject().apply { addProperty("type", "leastPing") })
                }) })
                add("rules", JsonArray().apply { add(JsonObject().apply { addProperty("type", "field"); addProperty("network", "tcp,udp"); addProperty("balancerTag", "lte-auto") }) })
            })
            add("observatory", JsonObject().apply {
                add("subjectSelector", JsonArray().apply { add("lte-member-") })
                addProperty("probeURL", "https://www.gstatic.com/generate_204")
                addProperty("probeInterval", "60s")
                addProperty("enableConcurrency", true)
            })
            add("meta", JsonObject().apply { addProperty("lteDeviceAuto", 1); addProperty("poolSize", entries.size) })
        }
    }
}
