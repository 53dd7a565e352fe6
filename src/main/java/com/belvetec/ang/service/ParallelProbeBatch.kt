/*
 * Runs one probe per id on a fixed thread pool and reports each result, the running progress and a
 * single finish. The counters and the done flag are guarded by the instance lock, so the callbacks
 * never run at the same time. They run on pool threads, or on the calling thread for an empty list
 * or a cancel.
 */
package com.belvetec.ang.service

import java.util.concurrent.Executors

/**
 * Probes ids on up to concurrency threads. A probe that throws counts as -1 (failed). Results and
 * progress stop once cancelled; onFinish is called once, with true when cancelled.
 */
class ParallelProbeBatch(
    private val ids: List<String>,
    concurrency: Int,
    private val probe: (String) -> Long,
    private val onResult: (String, Long) -> Unit,
    private val onProgress: (finished: Int, total: Int, success: Int) -> Unit,
    private val onFinish: (cancelled: Boolean) -> Unit,
) {
    /**
     * For example, concurrency 8 with 3 ids gives 3 threads. Concurrency 0 gives 1 thread, and so
     * does an empty list.
     */
    private val executor = Executors.newFixedThreadPool(concurrency.coerceIn(1, ids.size.coerceAtLeast(1)))
    private var finished = 0
    private var success = 0
    private var done = false

    fun start() {
        if (ids.isEmpty()) return finish(false)
        ids.forEach { id ->
            // Submitted under the lock: a cancel from an early result shuts the pool down, and
            // the ids left are then not submitted (the pool would reject them).
            synchronized(this) {
                if (done) return
                executor.execute {
                    // Probes still queued when a cancel arrives are skipped instead of run.
                    if (!isDone()) {
                        val value = runCatching { probe(id) }.getOrDefault(-1L)
                        synchronized(this) {
                            if (done) return@execute
                            // A result of 0 or -1 counts as finished but not as a success.
                            onResult(id, value)
                            finished++
                            if (value > 0) success++
                            onProgress(finished, ids.size, success)
                            if (finished == ids.size) finish(false)
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun cancel() {
        // shutdownNow interrupts running probes and drops queued ones. finish then reports
        // cancelled, unless the batch had already finished.
        executor.shutdownNow()
        finish(true)
    }

    @Synchronized
    private fun isDone() = done

    @Synchronized
    private fun finish(cancelled: Boolean) {
        if (done) return
        done = true
        executor.shutdown()
        onFinish(cancelled)
    }
}
