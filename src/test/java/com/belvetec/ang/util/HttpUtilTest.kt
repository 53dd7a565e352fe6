package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.settings.ProviderIdentity
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.subscription.SubscriptionFallback
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Credentials
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.StubServer
import stubs.SubscriptionStub
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class HttpUtilTest {
    private val stub = SubscriptionStub()
    private val server = stub.install(StubServer()).start()
    private val url = "https://${ServiceSubscription.HOST}/code12345"

    @After fun close() = server.close()

    private fun get(hwid: String?, lteProxyPort: Int = 0) = HttpUtil.getSubscriptionResponse(
        UrlContentRequest(url, 5000, if (lteProxyPort > 0) 1 else 0, "u", "p", "UA/1", hwid, true, lteProxyPort, "probe", "pw"),
    )

    @Test
    fun failingPrimaryHostFallsBackToTheNextWithTheSameScopedId() {
        stub.serve("code12345", "body", "upload=1; total=9", "Title").fail(ServiceSubscription.HOST)
        val response = get("seed")
        assertEquals(listOf("body", "upload=1; total=9", "Title"), listOf(response.body, response.userInfo, response.title))
        assertEquals(ServiceSubscription.HOSTS.take(2), stub.requests.map { it.url.host })
        val id = ProviderIdentity.scoped("seed", url)
        stub.requests.forEach {
            assertEquals(listOf("UA/1", "application/json, text/plain", id), listOf("User-Agent", "Accept", "x-hwid").map(it.headers::get))
        }
    }

    @Test
    fun unknownCodeOnEveryHostFailsWithItsStatusAndNoDeviceId() {
        val failure = runCatching { get(null) }.exceptionOrNull() as SubscriptionFallback.HttpFailure
        assertEquals(404, failure.status)
        assertEquals(ServiceSubscription.HOSTS.size, stub.requests.size)
        assertNull(stub.requests.first().headers["x-hwid"])
    }

    @Test
    fun anLteReserveProxyWinsOverTheInboundAndGetsItsAccount() {
        val password = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub/server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        // A tunnelling proxy that answers inside its one tunnel itself.
        MockWebServer().apply {
            useHttps(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }.socketFactory)
            dispatcher = object : Dispatcher() {
                var open = false
                override fun peek() = if (open) MockResponse() else MockResponse.Builder().inTunnel().build()
                override fun dispatch(request: RecordedRequest) = when {
                    request.method != "CONNECT" -> MockResponse(body = "proxied")
                    request.headers["Proxy-Authorization"] == Credentials.basic("probe", "pw") -> peek().also { open = true }
                    else -> MockResponse(407, headersOf("Proxy-Authenticate", "Basic"))
                }
            }
            start()
        }.use { proxy -> assertEquals("proxied", get(null, proxy.port).body) }
    }
}
