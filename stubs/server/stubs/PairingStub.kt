// Stand-in for the service's TV pairing API (https://portal.example/api/tv/<action>) and the
// cabinet's side of it: "start" hands the TV a secret and an 8-character code, the cabinet binds a
// code to a subscription link (approve), "poll" answers pending or approved, an expired or unknown
// pairing is 410, and "finish" forgets it.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest

class PairingStub(private val lifetimeSeconds: Long = 600) {
    private class Pairing(val code: String, var expiresAt: Long, @Volatile var url: String? = null)

    /** Pending pairings by device secret. */
    private val pairings = ConcurrentHashMap<String, Pairing>()
    private val random = SecureRandom()

    /** Codes handed out and still valid, oldest first. */
    val codes get() = pairings.values.filter(::live).sortedBy { it.expiresAt }.map { it.code }

    /** The cabinet's side: binds a valid code to a subscription link; false when no pairing has it. */
    fun approve(code: String, url: String): Boolean =
        pairings.values.firstOrNull { it.code == code && live(it) }?.also { it.url = url } != null

    /** Ends a code's life now, as the passing of its lifetime would. */
    fun expire(code: String) = pairings.values.filter { it.code == code }.forEach { it.expiresAt = 0 }

    fun install(server: StubServer) = server.route(HOST, handler = ::handle)

    private fun live(p: Pairing) = System.currentTimeMillis() < p.expiresAt

    private fun json(code: Int, vararg fields: Pair<String, Any>) = StubServer.response(
        code, JsonObject().apply { fields.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, "$v") } }.toString(),
        mapOf("Content-Type" to "application/json"),
    )

    private fun handle(request: RecordedRequest): MockResponse {
        if (request.method != "POST") return StubServer.response(405)
        val body = runCatching { JsonParser.parseString(request.body!!.utf8()).asJsonObject }.getOrNull() ?: JsonObject()
        fun field(name: String) = body[name]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val action = request.url.encodedPath.removePrefix("/api/tv/")
        if (action == "start") {
            val secret = UUID.randomUUID().toString()
            val code = (1..8).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
            pairings[secret] = Pairing(code, System.currentTimeMillis() + lifetimeSeconds * 1000)
            return json(200, "device_secret" to secret, "code" to code, "expires_in" to lifetimeSeconds)
        }
        if (action == "approve") return if (approve(field("code"), field("subscription_url")))
            json(200, "status" to "approved") else json(404, "error" to "Код не найден")
        val pairing = pairings[field("device_secret")]?.takeIf(::live)
        return when (action) {
            "poll" -> pairing?.url?.let { json(200, "status" to "approved", "subscription_url" to it) }
                ?: pairing?.let { json(200, "status" to "pending") }
                ?: json(410, "error" to "Код истёк. Получите новый")
            "finish" -> pairings.remove(field("device_secret"))
                ?.let { json(200, "status" to "finished") } ?: json(410, "error" to "Код истёк. Получите новый")
            else -> StubServer.response(404)
        }
    }

    companion object {
        const val HOST = "portal.example"
        // No 0/O or 1/I, so a code read off a TV screen is typed right.
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
