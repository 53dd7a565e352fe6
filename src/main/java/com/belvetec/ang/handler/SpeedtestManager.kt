/*
 * Times a plain TCP connect to a server as a reachability test.
 */
package com.belvetec.ang.handler

import java.net.InetSocketAddress
import java.net.Socket

object SpeedtestManager {
    /** TCP connect time in ms (name lookup not counted); -1 when it fails or times out. */
    fun socketConnectTime(host: String, port: Int, timeoutMs: Int): Long = try {
        // use closes the socket whether the connect succeeds or throws.
        Socket().use { socket ->
            val address = InetSocketAddress(host, port)
            // The clock starts after InetSocketAddress has resolved the name; a connect under 1 ms
            // is reported as 1, so 0 never appears and -1 stays the only failure value.
            val start = System.nanoTime()
            socket.connect(address, timeoutMs)
            ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1L)
        }
    } catch (e: Exception) {
        -1L
    }
}
