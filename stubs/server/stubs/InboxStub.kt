// Stand-in for the service's notification inbox (inbox-primary.example and inbox-backup.example,
// path /api/cabinet/mobile): per login code it holds the messages and account facts it was given,
// answers /sync with the messages past the client's cursor and records /ack.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonParser
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import java.util.concurrent.ConcurrentHashMap

class InboxStub {
    class Account {
        val messages = mutableListOf<Map<String, Any>>()
        var promoKeys = listOf<String>()
        var categories: List<String>? = null
        var expiresAt = 0L
        val acks = mutableListOf<Long>()
    }

    private val gson = Gson()
    val accounts = ConcurrentHashMap<String, Account>()

    fun account(code: String): Account = accounts.getOrPut(code) { Account() }

    /** Adds a message for code; times are in seconds, as the server sends them. */
    fun add(code: String, id: Long, category: String, title: String, eventKey: String = "", expiresAt: Long = now() + 86400) {
        account(code).messages += mapOf(
            "id" to id, "category" to category, "title" to title, "body" to "$title.",
            "action_url" to "https://service.example/m/$id", "created_at" to now() - 60,
            "expires_at" to expiresAt, "event_key" to eventKey,
        )
    }

    fun handle(request: RecordedRequest): MockResponse {
        val account = accounts[request.headers["Authorization"]?.removePrefix("Bearer ")]
            ?: return StubServer.response(401)
        val body = JsonParser.parseString(request.body?.utf8() ?: "{}").asJsonObject
        return synchronized(account) {
            when (request.url.encodedPath.substringAfterLast('/')) {
                "sync" -> {
                    val cursor = body["cursor"].asLong
                    val items = account.messages.filter { (it["id"] as Long) > cursor }.sortedBy { it["id"] as Long }
                    val page = items.take(100)
                    StubServer.response(200, gson.toJson(mapOf(
                        "cursor" to (page.lastOrNull()?.get("id") ?: cursor), "has_more" to (items.size > 100),
                        "server_time" to now(), "items" to page, "active_promo_keys" to account.promoKeys,
                        "allowed_categories" to account.categories, "subscription_expires_at" to account.expiresAt,
                    )))
                }
                "ack" -> {
                    account.acks += body["message_ids"].asJsonArray.map { it.asLong }
                    StubServer.response(200, "{}")
                }
                else -> StubServer.response(404)
            }
        }
    }

    private fun now() = System.currentTimeMillis() / 1000
}
