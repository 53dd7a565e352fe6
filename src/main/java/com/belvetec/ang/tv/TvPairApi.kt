/*
 * A small JSON-over-HTTP client for TV pairing: every action POSTs a JSON object to a fixed base
 * URL, and the reply is parsed as JSON. Replies outside 2xx become a Failure carrying the status
 * and the server's own error text, when it sends one.
 */
package com.belvetec.ang.tv

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The service's TV pairing API, on the portal host the pairing QR links to. */
object TvPairApi {
    private const val BASE = "https://portal.example/api/tv/"
    /**
     * With redirects off, a 3xx reply is not successful and becomes a Failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /** An HTTP error status; 410 means the code is gone and a new one is needed. */
    class Failure(val status: Int, message: String) : Exception(message)

    /**
     * Posts payload as JSON to action ("start", "poll", "finish"). Suspends on IO because every
     * caller runs on the main thread, where Android forbids network calls.
     */
    suspend fun call(action: String, payload: JSONObject = JSONObject()): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BASE + action)
            .header("User-Agent", "PRO1VPN-AndroidTV/1.0.23")
            .post(payload.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body.string()
            if (!response.isSuccessful) {
                // A body that is not JSON yields null, and the fixed fallback message is used.
                val body = runCatching { JSONObject(text) }.getOrNull()
                // The first non-blank value of "error", then "message", wins; a missing field
                // reads as empty.
                throw Failure(
                    response.code,
                    listOf("error", "message").map { body?.optString(it).orEmpty() }.firstOrNull { it.isNotBlank() }
                        ?: "Сервер подключения ответил: ${response.code}"
                )
            }
            // A successful reply whose body is not JSON throws JSONException here.
            JSONObject(text)
        }
    }
}
