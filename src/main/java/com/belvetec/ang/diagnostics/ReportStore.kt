/*
 * Keeps diagnostics on disk between recording and upload. record cleans each event into a journal
 * capped at 500 entries and one week. It also appends the event's metric form to the open batch,
 * which is sealed into a queued m- file every 100 lines. report snapshots recent events into an r-
 * file. The worker reads outbox, posts each body and passes the ids the server accepted to accept,
 * which deletes those files.
 */
package com.belvetec.ang.diagnostics

import com.belvetec.ang.settings.ClientPreferences
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID

/**
 * The local journal, the open metric batch and the queue of reports and sealed batches waiting for
 * upload, all under dir. Every public member is synchronized: record runs on the diagnostics
 * thread while the worker and the screen read and drop from theirs.
 */
class ReportStore(
    private val dir: File, private val schema: ReportSchema,
    private val appVersion: String, private val arch: String, private val osRelease: String
) {
    private val journal = File(dir, "journal.jsonl")
    private val batch = File(dir, "metrics.jsonl")
    private val queue = File(dir, "queue")
    private val lastAuto = File(dir, "last-auto")
    private val accepted = File(dir, "accepted")

    @Synchronized fun record(fields: Map<String, Any?>, metricContext: Map<String, String>) {
        queue.mkdirs()
        val now = System.currentTimeMillis()
        val event = schema.clean(fields, now)
        // The journal is rewritten whole: events() already drops entries older than a week, and
        // takeLast keeps the newest 500.
        journal.writeText((events() + event).takeLast(JOURNAL_SIZE).joinToString("") { "$it\n" })
        schema.metric(event, metricContext)?.let {
            batch.appendText("$it\n")
            // Counting lines after each append seals the batch as soon as it holds 100 metrics.
            if (batch.readLines().size >= BATCH_SIZE) seal()
        }
        // Auto reports are off by default; when on, one per 5 minutes, and none past the queue cap.
        if (event.get("stage")?.asString in ERROR_STAGES && ClientPreferences.bool(AUTO_REPORTS) &&
            now - (lastAuto.takeIf(File::exists)?.readText()?.toLongOrNull() ?: 0L) >= 5 * 60_000L
        ) report()?.let { lastAuto.writeText(now.toString()) }
    }

    /** The journal's events of the last 7 days, oldest first. */
    @Synchronized fun events(): List<JsonObject> {
        val since = System.currentTimeMillis() - WEEK
        // Unparsable lines and events without a time are skipped; a missing journal gives an empty
        // list.
        return journal.takeIf(File::exists)?.readLines().orEmpty().mapNotNull { line ->
            runCatching { JsonParser.parseString(line).asJsonObject }.getOrNull()
                ?.takeIf { (it.get("time")?.asLong ?: 0L) >= since }
        }
    }

    /** Queues a report of the recent events and returns its id, or null when 8 already wait. */
    @Synchronized fun report(): String? {
        queue.mkdirs()
        if (waiting("r-").size >= MAX_REPORTS) return null
        // The id is the first 8 characters of a random UUID and names the file r-<id>.json.
        val id = UUID.randomUUID().toString().take(8)
        write("r-$id", JsonObject().apply {
            addProperty("time", System.currentTimeMillis())
            addProperty("appVersion", appVersion); addProperty("arch", arch); addProperty("os", osRelease)
            // Only the newest 100 events of the week go into the report.
            add("events", JsonArray().apply { events().takeLast(REPORT_EVENTS).forEach(::add) })
        })
        return id
    }

    /** Waiting reports and metric batches (the open batch counts as one). */
    @Synchronized fun counts(): Pair<Int, Int> =
        waiting("r-").size to waiting("m-").size + if (batch.exists() && batch.length() > 0) 1 else 0

    /**
     * Seals the open batch and returns what waits as (endpoint, body); anything older than 7 days
     * or unreadable is dropped instead.
     */
    @Synchronized fun outbox(): List<Pair<String, JsonObject>> {
        seal()
        val since = System.currentTimeMillis() - WEEK
        // An empty prefix lists every queued file, reports and batches alike. The r- prefix sends
        // a file to the reports endpoint and all others to metrics.
        return waiting("").mapNotNull { file ->
            val body = if (file.lastModified() < since) null
            else runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull()
            // Deleting here means an expired or corrupt file is never sent again.
            if (body == null) file.delete()
            body?.let { (if (file.name.startsWith("r-")) "reports" else "metrics") to it }
        }
    }

    /** Drops what the server accepted and remembers the last accepted report. */
    @Synchronized fun accept(ids: Collection<String>) = ids.forEach { id ->
        if (File(queue, "r-$id.json").delete()) accepted.writeText(id)
        // An id may name either kind of file, so both are tried; only a deleted report updates
        // accepted.
        File(queue, "m-$id.json").delete()
    }

    @Synchronized fun lastAccepted(): String? = accepted.takeIf(File::exists)?.readText()

    @Synchronized fun clear() { journal.delete() }

    private fun seal() {
        val lines = batch.takeIf(File::exists)?.readLines()?.filter(String::isNotBlank).orEmpty()
        if (lines.isNotEmpty()) write("m-" + UUID.randomUUID().toString().take(8), JsonObject().apply {
            addProperty("appVersion", appVersion)
            add("events", JsonArray().apply { lines.forEach { add(JsonParser.parseString(it)) } })
        })
        // After the batch is deleted, sealed batches are sorted oldest first and all but the
        // newest 20 are removed: with 23 queued, the 3 oldest go.
        batch.delete()
        // The oldest batches go first when the queue is over its bound.
        waiting("m-").sortedBy(File::lastModified).dropLast(MAX_BATCHES).forEach { it.delete() }
    }

    private fun write(name: String, body: JsonObject) =
        File(queue, "$name.json").writeText(body.apply { addProperty("id", name.drop(2)) }.toString())

    private fun waiting(prefix: String) =
        queue.listFiles().orEmpty().filter { it.name.startsWith(prefix) && it.name.endsWith(".json") }

    companion object {
        const val AUTO_REPORTS = "pro1_auto_reports"
        const val MAX_REPORTS = 8
        private const val MAX_BATCHES = 20
        private const val BATCH_SIZE = 100
        private const val JOURNAL_SIZE = 500
        private const val REPORT_EVENTS = 100
        private const val WEEK = 7 * 24 * 3_600_000L
        private val ERROR_STAGES = setOf("connect-failed", "error", "core-exit", "worker-exit")
    }
}
