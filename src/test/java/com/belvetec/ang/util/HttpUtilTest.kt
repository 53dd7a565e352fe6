package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.settings.ProviderIdentity
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.subscription.SubscriptionFallback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import stubs.StubServer
import stubs.SubscriptionStub

class HttpUtilTest {
    private val stub = SubscriptionStub()
    private val server = stub.install(StubServer()).start()
    private val url = "https://${ServiceSubscription.HOST}/code12345"

    @After fun close() = server.close()

    private fun get(hwid: String?) =
        HttpUtil.getSubscriptionResponse(UrlContentRequest(url, 5000, 0, null, null, "UA/1", hwid, true))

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
}
