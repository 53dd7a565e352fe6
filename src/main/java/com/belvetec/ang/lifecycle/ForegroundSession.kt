package com.belvetec.ang.lifecycle

// A new generation begins on the first start, or when the app returns after at least 700 ms
// in the background; claim() succeeds once per generation while started.
class ForegroundSession {
    private var started = 0
    private var generation = 0L
    private var claimed = -1L
    private var backgroundAt: Long? = null

    fun start(now: Long) {
        // Only the first of nested starts counts; later ones just raise the counter.
        if (started++ != 0) return
        if (generation == 0L || backgroundAt?.let { now - it >= 700 } == true) generation++
        backgroundAt = null
    }

    fun stop(now: Long, changingConfiguration: Boolean) {
        started = (started - 1).coerceAtLeast(0)
        // A configuration change records no background time, so it never opens a new generation.
        if (started == 0 && !changingConfiguration) backgroundAt = now
    }

    fun claim(): Boolean {
        if (started == 0 || claimed == generation) return false
        claimed = generation
        return true
    }
}
