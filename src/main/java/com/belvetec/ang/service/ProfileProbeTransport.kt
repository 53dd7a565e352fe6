/*
 * Times a single HTTP request made through the core's local proxy, to measure a server's delay. A
 * shared client, with pooling and redirects off, is copied for each call with the proxy, its
 * credentials and the timeout.
 */
package com.belvetec.ang.service

import okhttp3.ConnectionPool
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

object ProfileProbeTransport {
    // No pooled connections: each probe times a fresh path through the core.
    private val base = OkHttpClient.Builder().connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).followRedirects(false).build()

    /**
     * Requests url with method ("GET"/"HEAD") through the core's local HTTP inbound on port (user
     * "probe"), returning the elapsed ms; throws when there is no answer or it is an error status.
     */
    fun measure(port: Int, password: String, url: String, method: String, timeoutMs: Int): Long {
        val credential = Credentials.basic("probe", password)
        // The credential is sent only after the proxy asks for it. If a request that already
        // carried it is refused again, returning null ends the call instead of retrying forever.
        val client = base.newBuilder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
            .proxyAuthenticator { _, response ->
                if (response.request.header("Proxy-Authorization") != null) null
                else response.request.newBuilder().header("Proxy-Authorization", credential).build()
            }
            .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val start = System.nanoTime()
        // Redirects are not followed, so a 3xx answer counts as a success here.
        client.newCall(Request.Builder().url(url).method(method, null).build()).execute().use { response ->
            check(response.code in 200..399) { "HTTP ${response.code}" }
        }
        // Never 0, so even a very fast answer yields a positive delay.
        return ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1L)
    }
}
