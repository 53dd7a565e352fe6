/*
 * Probes catalog entries on a small daemon pool and reports each outcome to the result callback on
 * the calling thread. run starts one probe per thread, then starts one more each time a probe
 * finishes. It stops when candidates run out, when cancel is called, or, with firstSuccess, when a
 * probe returns non-null. run calls cancel on exit, so a later run returns null.
 */
package com.belvetec.ang.lte

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class LteProbeBatch<T>(
    private val candidates: List<LteCatalog.Entry>,
    private val concurrency: Int = 4
) {
    private val cancelled = AtomicBoolean(false)
    private val tasks = CopyOnWriteArrayList<Future<*>>()

    fun cancel() {
        cancelled.set(true)
        tasks.forEach { it.cancel(true) }
    }

    fun run(
        firstSuccess: Boolean,
        probe: (LteCatalog.Entry) -> T?,
        result: (LteCatalog.Entry, T?) -> Unit
    ): T? {
        // Pool size is clamped to 1..4, so concurrency 10 gives four threads and 0 gives one.
        val executor = Executors.newFixedThreadPool(concurrency.coerceIn(1, 4)) { task ->
            Thread(task, "lte-reserve").apply { isDaemon = true }
        }
        val completion = ExecutorCompletionService<Pair<LteCatalog.Entry, T?>>(executor)

        try {
            // Only the first entry for each duplicate key is probed.
            val iterator = candidates.distinctBy { it.key }.iterator()
            var pending = 0

            // Submits the next candidate; a failing probe counts as a null result.
            fun submitNext(): Boolean {
                if (cancelled.get() || !iterator.hasNext()) return false
                val candidate = iterator.next()
                tasks.add(completion.submit(Callable {
                    val value = if (cancelled.get()) {
                        null
                    } else {
                        try {
                            probe(candidate)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    candidate to value
                }))
                return true
            }

            repeat(concurrency.coerceIn(1, 4)) { if (submitNext()) pending++ }
            while (pending > 0 && !cancelled.get()) {
                // The timeout lets the loop recheck the cancelled flag at least every 250 ms.
                val future = completion.poll(250, TimeUnit.MILLISECONDS) ?: continue
                pending--
                val (candidate, value) = try {
                    future.get()
                } catch (error: CancellationException) {
                    // A future cancelled by cancel() ends the run with null; any other
                    // cancellation propagates.
                    if (cancelled.get()) return null else throw error
                }
                if (cancelled.get()) return null
                result(candidate, value)
                if (cancelled.get()) return null
                // Thrown probes and null results both count as failure, so firstSuccess keeps
                // probing.
                if (firstSuccess && value != null) return value
                if (submitNext()) pending++
            }
            return null
        } finally {
            // Interrupts leftover probes on every exit path, including early returns.
            cancel()
            executor.shutdownNow()
        }
    }
}
