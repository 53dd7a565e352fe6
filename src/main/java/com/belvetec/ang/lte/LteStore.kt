/*
 * Keeps a per-account JSON catalog of LTE reserve entries on disk and uses it to add reserve
 * profiles to subscription documents. Every read and write of the catalog goes through locked,
 * which holds an in-process monitor and a file lock on a shared .lock file, so callers in other
 * processes are serialized too. capture merges newly observed entries into the stored state and
 * returns the decorated list, while mark and recordProfile store check results.
 * installVerifiedReserves writes the decorated profiles back through MmkvManager and then copies
 * stored latencies onto matching profiles.
 */
package com.belvetec.ang.lte

import android.util.AtomicFile
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.AngApplication
import com.belvetec.ang.fmt.CustomFmt
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import java.io.File
import java.io.RandomAccessFile

object LteStore {

    /**
     * sourceAt is the time of the latest capture; decorate compares each entry's seen time with it
     * to tell entries from that capture apart from older ones kept as reserves.
     */
    data class State(val sourceAt: Long = 0L, val entries: List<LteCatalog.Entry> = emptyList())

    private val lock = Any()

    private fun directory(): File = File(AngApplication.application.filesDir, "lte-reserve").apply { mkdirs() }

    /**
     * One file per account, named by LteCatalog.hash of the account string rather than by the
     * account text itself.
     */
    private fun file(account: String): AtomicFile = AtomicFile(File(directory(), "${LteCatalog.hash(account)}.json"))

    /**
     * The monitor orders threads in this process and the channel lock on .lock orders processes;
     * both are released when block returns or throws.
     */
    private fun <T> locked(block: () -> T): T = synchronized(lock) {
        RandomAccessFile(File(directory(), ".lock"), "rw").use { raf ->
            raf.channel.lock().use { block() }
        }
    }

    /**
     * A missing, unreadable or unparsable file yields an empty State, so callers start from
     * nothing instead of failing.
     */
    private fun read(account: String): State = runCatching {
        Gson().fromJson(file(account).openRead().reader().buffered().use { it.readText() }, State::class.java)
    }.getOrNull() ?: State()

    private fun write(account: String, state: State) {
        val atomic = file(account)
        // finishWrite replaces the old file only after a full write, and failWrite discards the
        // partial one, so a later read sees either the old or the new state.
        val stream = atomic.startWrite()
        try {
            stream.write(Gson().toJson(state).toByteArray(Charsets.UTF_8))
            atomic.finishWrite(stream)
        } catch (exception: Exception) {
            atomic.failWrite(stream)
            throw exception
        }
    }

    fun state(account: String): State = locked { read(account) }
    fun clear(account: String) = locked { file(account).delete() }

    fun capture(account: String, documents: List<JsonObject>): List<JsonObject> = locked {
        val now = System.currentTimeMillis()
        // sortedBy is stable and moves documents whose remarks mark them as automatic to the end,
        // keeping the others' order, so extract sees ordinary profiles first.
        val observed = LteCatalog.extract(documents.sortedBy { if (LteCatalog.isAuto(it["remarks"]?.asString.orEmpty())) 1 else 0 }, now)
        // sourceAt becomes now, which makes the entries observed in this call count as current in
        // decorate.
        val updated = State(now, LteCatalog.merge(read(account).entries, observed, now))
        write(account, updated)
        decorate(documents, updated)
    }

    fun mark(account: String, key: String, ok: Boolean, latency: Long = 0L) = locked {
        val current = read(account)
        // A key that is not in the stored list is ignored, so mark never adds entries.
        if (current.entries.none { it.key == key }) return@locked
        write(account, current.copy(entries = LteCatalog.checked(current.entries, key, ok, System.currentTimeMillis(), latency)))
    }

    // Fills an empty state from the profiles already saved for the subscription.
    fun seedExisting(account: String, subId: String) {
        if (state(account).entries.isNotEmpty()) return
        // Profiles whose raw text does not parse as a JSON object are skipped rather than failing
        // the seed.
        val saved = MmkvManager.decodeServerList(subId).mapNotNull { guid ->
            runCatching { JsonParser.parseString(MmkvManager.decodeServerRaw(guid)).asJsonObject }.getOrNull()
        }
        if (saved.isNotEmpty()) capture(account, saved)
    }

    private fun decorate(documents: List<JsonObject>, state: State): List<JsonObject> {
        val health = LteCatalog.eligible(state.entries, state.sourceAt)
        // With no eligible entry the input list comes back unchanged.
        if (health.isEmpty()) return documents
        // The anchor is the first automatic profile, else the first manual one, else the first
        // document; it supplies inbounds for new reserves and is passed to LteCatalog.automatic.
        val anchor = documents.firstOrNull { LteCatalog.isAuto(it["remarks"]?.asString.orEmpty()) }
            ?: documents.firstOrNull { LteCatalog.isManual(it["remarks"]?.asString.orEmpty()) }
            ?: documents.firstOrNull()
            ?: return documents
        val existing = documents.filterNot { LteCatalog.isAuto(it["remarks"]?.asString.orEmpty()) }
        // Entries whose key already appears among the non-automatic documents get no reserve copy.
        val existingKeys = LteCatalog.extract(existing, state.sourceAt).map { it.key }.toSet()
        val reserves = health.filter { it.key !in existingKeys }.map { entry ->
            JsonParser.parseString(entry.config).asJsonObject.apply {
                val title = when {
                    // An entry whose seen time differs from sourceAt was not observed in the
                    // latest capture, so it keeps its name plus a reserve tag and four key
                    // characters. A current entry keeps a manual name or gets a generic title with
                    // eight key characters.
                    entry.seen != state.sourceAt -> "${entry.name} · резерв ${entry.key.take(4)}"
                    LteCatalog.isManual(entry.name) -> entry.name
                    else -> "Обход БС · ${entry.key.take(8)}"
                }
                addProperty("remarks", title)
                // deepCopy keeps the reserve from sharing the anchor's inbounds JSON tree.
                anchor.get("inbounds")?.let { add("inbounds", it.deepCopy()) }
                add("meta", JsonObject().apply {
                    addProperty("lteManual", 1)
                    addProperty("lteReserve", entry.seen != state.sourceAt)
                })
            }
        }
        // Automatic inputs are dropped and replaced by one document built from the anchor,
        // followed by the non-automatic documents and then the new reserves.
        return listOf(LteCatalog.automatic(anchor, health)) + existing + reserves
    }

    fun idsForKeys(subId: String, keys: Set<String>): List<String> = MmkvManager.decodeServerList(subId).filter { guid ->
        runCatching {
            val document = JsonParser.parseString(MmkvManager.decodeServerRaw(guid)).asJsonObject
            val name = document["remarks"]?.asString.orEmpty()
            // A profile matches if any key extracted from it is in keys; automatic profiles and
            // parse failures count as no match.
            !LteCatalog.isAuto(name) && LteCatalog.extract(listOf(document), 0L).any { it.key in keys }
        }.getOrDefault(false)
    }

    fun recordProfile(id: String, latency: Long) {
        val profile = MmkvManager.decodeServerConfig(id) ?: return
        val account = MmkvManager.decodeSubscription(profile.subscriptionId)?.url ?: return
        val document = runCatching { JsonParser.parseString(MmkvManager.decodeServerRaw(id)).asJsonObject }.getOrNull() ?: return
        if (LteCatalog.isAuto(profile.remarks)) return
        // A positive latency marks every key of the profile as working, and zero or less marks it
        // as failed.
        LteCatalog.extract(listOf(document), 0L).forEach { mark(account, it.key, latency > 0L, latency) }
    }

    // Writes the decorated profiles into the subscription and copies stored latencies onto matching profiles.
    fun installVerifiedReserves(account: String, subId: String) = SubscriptionOperations.locked {
        // Returns without writing if the subscription is missing or its URL is not this account.
        if (MmkvManager.decodeSubscription(subId)?.url != account) return@locked
        val droppedGuids = MmkvManager.decodeServerList(subId)
        val droppedRaw = droppedGuids.mapNotNull { guid ->
            runCatching { JsonParser.parseString(MmkvManager.decodeServerRaw(guid)).asJsonObject }.getOrNull()
        }
        val reserves = decorate(droppedRaw, state(account))
        val activeNames = droppedGuids.mapNotNull { MmkvManager.decodeServerConfig(it)?.remarks }.toSet()
        reserves.forEach { document ->
            val name = document["remarks"]?.asString.orEmpty()
            val existing = droppedGuids.firstOrNull { MmkvManager.decodeServerConfig(it)?.remarks == name }
            // An automatic document overwrites the raw JSON of a saved profile with the same
            // remarks. Any other document is added as a new profile only if its rank is not 1 and
            // no saved profile has that name, so a repeated run does not add it again.
            if (LteCatalog.isAuto(name) && existing != null) {
                MmkvManager.encodeServerRaw(existing, document.toString())
            } else if (LteCatalog.rank(name) != 1 && name !in activeNames) {
                val profile = CustomFmt.parse(document.toString())
                profile.subscriptionId = subId
                // encodeServerConfig gets an empty id, and its return value is the key under which
                // the raw JSON is stored.
                MmkvManager.encodeServerRaw(MmkvManager.encodeServerConfig("", profile), document.toString())
            }
        }
        // Only entries with a check time above zero are copied, looked up by entry key.
        val measurements = state(account).entries.filter { it.checked > 0 }.associateBy { it.key }
        MmkvManager.decodeServerList(subId).forEach { guid ->
            runCatching {
                val document = JsonParser.parseString(MmkvManager.decodeServerRaw(guid)).asJsonObject
                if (!LteCatalog.isAuto(document["remarks"]?.asString.orEmpty())) {
                    // Only the first key extracted from each non-automatic profile is looked up,
                    // and a profile whose JSON fails to parse is skipped.
                    LteCatalog.extract(listOf(document), 0L).firstOrNull()?.let { key ->
                        measurements[key.key]?.let { measurement -> MmkvManager.encodeServerTestDelayMillis(guid, measurement.latency) }
                    }
                }
            }
        }
    }
}
