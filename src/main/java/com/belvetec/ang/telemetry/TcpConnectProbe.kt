package com.belvetec.ang.telemetry

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object TcpConnectProbe {
    // Private pool of daemon threads for host lookups, so a lookup still running past its
    // deadline does not keep the process alive.
    private val dns = ThreadPoolExecutor(
        0, 4, 30L, TimeUnit.SECONDS,
        SynchronousQueue(),
        ThreadFactory { Thread(it, "pro1-tcp-dns").apply { isDaemon = true } },
    )

    // Resolves the host and connects to up to two of its addresses, all under ONE deadline
    // shared by resolution and connection work. Returns the fastest connect time in ms, or -1.
    fun measure(
        target: TcpTarget,
        timeoutMs: Int,
        resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
        prepareSocket: (Socket) -> Unit = {},
    ): Long {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        // With every one of the four lookup threads busy, the submit is rejected, and that counts
        // as a failed probe.
        val lookup = runCatching { dns.submit<Array<InetAddress>> { resolve(target.host) } }.getOrNull()
            ?: return -1L
        val addresses = try {
            lookup.get(remaining(deadline).toLong(), TimeUnit.MILLISECONDS).take(2)
        } catch (_: Exception) {
            return -1L
        } finally {
            // Interrupts a lookup still running after a timeout, freeing its thread for later
            // probes.
            lookup.cancel(true)
        }
        var best = -1L
        addresses.forEachIndexed { index, addr ->
            if (remaining(deadline) <= 0) return@forEachIndexed
            // A refused or timed-out address is skipped, so best stays -1 only when every attempt
            // fails.
            runCatching {
                Socket().use { socket ->
                    prepareSocket(socket)
                    // Splits the time left evenly over the addresses still to try, e.g. 900 ms and
                    // two addresses gives 450 ms to the first. At least 1, because a timeout of 0
                    // would mean no timeout.
                    val budget = (remaining(deadline) / (addresses.size - index)).coerceAtLeast(1)
                    val started = System.nanoTime()
                    socket.connect(InetSocketAddress(addr, target.port), budget)
                    // Rounds up to whole ms with a floor of 1, so a success never reads as 0 or
                    // -1. For example, 1.2 ms becomes 2.
                    val rtt = ((System.nanoTime() - started + 999_999L) / 1_000_000L).coerceAtLeast(1L)
                    best = if (best < 0L) rtt else minOf(best, rtt)
                }
            }
        }
        return best
    }

    private fun remaining(deadline: Long): Int =
        TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()).coerceAtLeast(0L).toInt()
}
