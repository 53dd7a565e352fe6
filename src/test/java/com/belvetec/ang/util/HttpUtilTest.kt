package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.settings.ProviderIdentity
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.subscription.SubscriptionFallback
import libv2ray.CoreCallbackHandler
import libv2ray.Libv2ray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StubServer
import stubs.SubscriptionStub
import java.net.ServerSocket

class HttpUtilTest {
    private val stub = SubscriptionStub()
    private val server = stub.install(StubServer()).start()
    private val url = "https://${ServiceSubscription.HOST}/code12345"

    @After fun close() = server.close()

    // With an LTE proxy the inbound is port 1, where nothing listens: only the LTE proxy can answer.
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
        stub.serve("code12345", "body")
        val port = ServerSocket(0).use { it.localPort }
        val core = Libv2ray.newCoreController(object : CoreCallbackHandler {
            override fun startup() = 0L
            override fun shutdown() = 0L
            override fun onEmitStatus(code: Long, message: String) = 0L
        })
        core.startLoop("""{"inbounds":[{"protocol":"http","listen":"127.0.0.1","port":$port,
            "settings":{"accounts":[{"user":"probe","pass":"pw"}]}}],"outbounds":[{"tag":"lte","protocol":"vless"}]}""", 0)
        try {
            assertEquals("body", get(null, port).body)
            assertTrue(core.queryStats("lte", "downlink") > 0)
        } finally {
            core.stopLoop()
        }
    }
}
