/*
 * Times an HTTP GET or HEAD request sent through a proxy core started from a JSON config.
 * withProxy rewrites the config so its only inbound is a password-protected HTTP listener on a
 * free loopback port, starts a native controller with it, and runs a caller-supplied request
 * against that port. It stops the controller afterwards, whether the request succeeds or fails.
 * measure builds on withProxy and hands the actual timing to ProfileProbeTransport, retrying short
 * attempts when the routing section defines balancers. Controller creation, port selection and
 * startup all run under one shared lock, so no two calls do these steps at once.
 */
package com.belvetec.ang.service

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.core.CoreNativeManager
import libv2ray.CoreCallbackHandler
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit

object HttpProfileProbe {
    private val startupLock = Any()

    fun measure(
        config: String,
        url: String,
        method: String,
        timeoutMs: Int,
        ignoreRouting: Boolean = false,
    ): Long {
        // Any other method throws IllegalArgumentException before a core is started.
        require(method == "GET" || method == "HEAD")
        // A config that fails to parse, lacks routing or has an empty balancers array counts as no
        // balancers.
        val hasBalancers = !ignoreRouting &&
            runCatching {
                val routing = JsonParser.parseString(config).asJsonObject.getAsJsonObject("routing")
                val balancers = routing?.getAsJsonArray("balancers")
                balancers != null && balancers.size() > 0
            }.getOrDefault(false)
        return withProxy(config, ignoreRouting) { port, password ->
            if (!hasBalancers) {
                // A single attempt gets the whole timeout, and its result or exception goes
                // straight to the caller.
                return@withProxy ProfileProbeTransport.measure(port, password, url, method, timeoutMs)
            }
            // With balancers, retry short probes until one succeeds or the deadline passes.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
            var duration = -1L
            while (System.nanoTime() < deadline && !Thread.currentThread().isInterrupted) {
                // Each attempt is capped at 2000 ms, so a 5000 ms timeout allows attempts of at
                // most 2000, 2000 and then whatever remains.
                val remaining = ((deadline - System.nanoTime()) / 1_000_000L).toInt()
                if (remaining <= 0) break
                duration =
                    runCatching {
                        ProfileProbeTransport.measure(
                            port,
                            password,
                            url,
                            method,
                            minOf(2000, remaining),
                        )
                    }.getOrDefault(-1L)
                // Failed attempts were turned into -1, so only a positive duration ends the loop
                // early.
                if (duration > 0) break
                // Pauses up to 200 ms between attempts, or less when the deadline is nearer.
                Thread.sleep(minOf(200L, (deadline - System.nanoTime()).coerceAtLeast(0L) / 1_000_000L))
            }
            // This is -1 when no attempt succeeded before the deadline or an interrupt.
            duration
        }
    }

    fun <T> withProxy(
        config: String,
        ignoreRouting: Boolean = false,
        request: (Int, String) -> T,
    ): T {
        // A fresh password per call means only a request holding it can use this inbound.
        val password = UUID.randomUUID().toString()
        val controller =
            synchronized(startupLock) {
                CoreNativeManager.newCoreController(
                    object : CoreCallbackHandler {
                        override fun startup(): Long {
                            return 0L
                        }

                        override fun shutdown(): Long {
                            return 0L
                        }

                        override fun onEmitStatus(
                            code: Long,
                            message: String,
                        ): Long {
                            return 0L
                        }
                    },
                )
            }
        try {
            val port =
                synchronized(startupLock) {
                    // Pick a free local port for the probe inbound.
                    val port =
                        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { socket ->
                            socket.localPort
                        }
                    val root = JsonParser.parseString(config).asJsonObject
                    if (ignoreRouting) root.remove("routing")
                    // Replaces any inbounds the config already had with the single probe inbound.
                    root.add(
                        "inbounds",
                        JsonArray().apply {
                            add(
                                JsonObject().apply {
                                    addProperty("tag", "pro1-probe")
                                    addProperty("listen", "127.0.0.1")
                                    addProperty("port", port)
                                    addProperty("protocol", "http")
                                    add(
                                        "settings",
                                        JsonObject().apply {
                                            add(
                                                "accounts",
                                                JsonArray().apply {
                                                    add(
                                                        JsonObject().apply {
                                                            addProperty("user", "probe")
                                                            addProperty("pass", password)
                                                        },
                                                    )
                                                },
                                            )
                                        },
                                    )
                                },
                            )
                        },
                    )
                    root.add("stats", JsonObject())
                    root.add("log", JsonObject().apply { addProperty("loglevel", "none") })
                    controller.startLoop(root.toString(), 0)
                    // If the loop is not running, this throws IllegalStateException and the
                    // finally block still stops the controller.
                    check(controller.isRunning)
                    port
                }
            return request(port, password)
        } finally {
            controller.stopLoop()
        }
    }
}
