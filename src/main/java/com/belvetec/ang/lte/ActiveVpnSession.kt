/*
 * start() first releases any earlier lock, then blocks until it holds an exclusive lock on the
 * file, keeping the file, lock and path until stop() clears them. isActive() answers from these
 * fields when the path matches. Otherwise it probes with tryLock, so a lock held by another
 * process counts as active. Every method synchronizes on the object, so the fields change
 * together.
 */
package com.belvetec.ang.lte

import com.belvetec.ang.AngApplication
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

// Holds a file lock while a VPN session is active so that its presence can be detected.
object ActiveVpnSession {
    private var owner: RandomAccessFile? = null
    private var lease: FileLock? = null
    private var heldPath: String? = null
    private fun path() =
        File(AngApplication.application.filesDir, "active-vpn-session.lock")

    @Synchronized
    fun start(file: File = path()) {
        stop()
        RandomAccessFile(file, "rw").let { raf ->
            try {
                val locked = raf.channel.lock()
                owner = raf
                lease = locked
                heldPath = file.absolutePath
            } catch (e: Exception) {
                // Closing here keeps the file handle open only while a lock is held.
                raf.close()
                throw e
            }
        }
    }

    @Synchronized
    fun stop() {
        // Each step is wrapped so every field still gets cleared if release or close throws.
        runCatching { lease?.release() }
        lease = null
        runCatching { owner?.close() }
        owner = null
        heldPath = null
    }

    @Synchronized
    fun isActive(file: File = path()): Boolean {
        if (heldPath == file.absolutePath && lease?.isValid == true) return true
        return try {
            RandomAccessFile(file, "rw").use { raf ->
                val probe = raf.channel.tryLock() ?: return true
                probe.release()
                false
            }
        } catch (_: Exception) {
            // Treat a lock file that cannot be probed as held.
            true
        }
    }
}
