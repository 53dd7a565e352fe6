// Stand-in for the provider's subscription hosts (ServiceSubscription.HOSTS): GET /<code> answers
// the body given for that code with its subscription-userinfo and profile-title headers; an
// unknown code is 404 and a host told to fail answers 503, so the fall-back to the next host shows.
package stubs

import com.belvetec.ang.subscription.ServiceSubscription
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class SubscriptionStub {
    private class Entry(val body: String, val userInfo: String?, val title: String?)

    private val entries = ConcurrentHashMap<String, Entry>()
    private val failing = ConcurrentHashMap.newKeySet<String>()
    /** Every request seen, in order. */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    fun serve(code: String, body: String, userInfo: String? = null, title: String? = null) = apply {
        entries[code] = Entry(body, userInfo, title)
    }

    fun fail(host: String) = apply { failing += host }

    /** Routes every subscription host of server here. */
    fun install(server: StubServer) = server.route(*ServiceSubscription.HOSTS.toTypedArray(), handler = ::answer)

    private fun answer(request: RecordedRequest): MockResponse {
        requests += request
        if (request.url.host in failing) return StubServer.response(503)
        val entry = entries[request.url.encodedPath.trim('/')] ?: return StubServer.response(404)
        val headers = listOfNotNull(
            entry.userInfo?.let { "subscription-userinfo" to it },
            entry.title?.let { "profile-title" to it },
        ).toMap()
        return StubServer.response(200, entry.body, headers)
    }
}
