/*
 * Keeps a per-account inbox of mobile messages in MMKV settings, syncs it with a remote service
 * and posts local notifications for new entries. The current subscription's login code is hashed
 * into an account id. state() loads and validates the stored State. sync(), under a file lock,
 * fetches messages past the saved cursor, merges and prunes them, shows a few new ones, then
 * acknowledges received ids. Stored state is discarded whenever the code disappears or maps to a
 * different account.
 */
package com.belvetec.ang.notifications

import android.content.Context
import com.google.gson.Gson
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object MobileInbox {
    const val SERVICE = "pro1_messages_service"
    const val NEWS = "pro1_messages_news"
    const val PROMO = "pro1_messages_promo"
    private const val KEY = "pro1_mobile_inbox_v1"
    private val gson = Gson()
    private val endpoints = listOf(
        "https://inbox-primary.example/api/cabinet/mobile",
        "https://inbox-backup.example/api/cabinet/mobile",
    )
    /**
     * Redirects are not followed, so a 3xx reply fails isSuccessful in post and request moves on
     * to the next endpoint.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Persisted as JSON under KEY. device is generated only when a fresh State is built. cursor
     * and lastSync (epoch seconds) come from the last successful sync. Both lists are capped at
     * 100 by sync.
     */
    data class State(
        val account: String,
        val device: String = UUID.randomUUID().toString(),
        var cursor: Long = 0L,
        var lastSync: Long = 0L,
        var messages: MutableList<MobileMessage> = arrayListOf(),
        var pendingAck: MutableList<Long> = arrayListOf(),
    )

    fun code(): String? = ServiceSubscription.loginCode(SubscriptionOperations.current()?.subscription?.url)

    /**
     * Produces 64 lowercase hex characters, which is the exact account length state() requires.
     */
    fun account(code: String): String = MessageDigest.getInstance("SHA-256")
        .digest(code.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * A parse failure, a device that is not a UUID, or a violated bound all become null through
     * runCatching, so callers treat corrupt data as having no state.
     */
    fun state(): State? = runCatching {
        gson.fromJson(MmkvManager.decodeSettingsString(KEY, ""), State::class.java)
            ?.also {
                UUID.fromString(it.device)
                require(!(it.account.length != 64 || it.cursor < 0 || it.messages.size > 100 || it.pendingAck.size > 100))
            }
    }.getOrNull()

    private fun save(value: State) = MmkvManager.encodeSettings(KEY, gson.toJson(value))

    /**
     * Returns stored messages only when they belong to the current code's account, highest id
     * first.
     */
    fun history(): List<MobileMessage> {
        val code = code() ?: return emptyList()
        val account = account(code)
        val state = state()?.takeIf { it.account == account }
        return (state?.messages ?: emptyList()).sortedByDescending { it.id }
    }

    fun linked(): Boolean = code() != null

    fun preferences(): Map<String, Boolean> = mapOf(
        "service" to ClientPreferences.bool(SERVICE, true),
        "news" to ClientPreferences.bool(NEWS, true),
        "promo" to ClientPreferences.bool(PROMO, true),
    )

    /**
     * Categories other than promo and news fall back to the service preference, and every
     * preference defaults to enabled.
     */
    fun enabled(message: MobileMessage): Boolean = ClientPreferences.bool(
        when (message.category) {
            "promo" -> PROMO
            "news" -> NEWS
            else -> SERVICE
        },
        true
    )

    /**
     * A 401 or 403 raises SecurityException, which is not an IOException, so request does not
     * retry it on another endpoint.
     */
    private fun post(endpoint: String, code: String, path: String, payload: Any): String =
        client.newCall(Request.Builder()
            .url("$endpoint$path")
            .header("Authorization", "Bearer $code")
            .header("User-Agent", "PRO1VPN-Android/1.0.23")
            .post(gson.toJson(payload).toRequestBody("application/json".toMediaType()))
            .build()).execute().use { response ->
                if (response.code in listOf(401, 403)) throw SecurityException("Subscription credentials rejected")
                if (!response.isSuccessful) throw IOException("Notification service unavailable")
                val source = response.body.source()
                // Reject bodies larger than 512 KiB
                if (source.request(524289L)) throw IOException("Notification response too large")
                source.readUtf8()
            }

    /**
     * Tries each endpoint in order. An IOException from any endpoint but the last moves on to the
     * next one, and the last endpoint's error is rethrown.
     */
    private fun request(code: String, path: String, payload: Any): String {
        endpoints.forEachIndexed { index, endpoint ->
            try {
                return post(endpoint, code, path, payload)
            } catch (error: IOException) {
                if (index == endpoints.lastIndex) throw error
            }
        }
        throw IOException("Notification service unavailable")
    }

    suspend fun sync(context: Context, force: Boolean = false) = withContext(Dispatchers.IO) {
        RandomAccessFile(File(context.filesDir, "mobile-notifications.lock"), "rw").use { file ->
            val lock = try { file.channel.tryLock() } catch (_: OverlappingFileLockException) { null } ?: return@withContext
            lock.use {
                val code = code()
                    val existing = state()
                    // With no login code, the old account's notifications are cleared and the
                    // stored state is blanked.
                    if (code == null) {
                        existing?.let { MobileNotifications.clear(context, it.account, it.messages) }
                        MmkvManager.encodeSettings(KEY, "")
                        return@use
                    }
                    val account = account(code)
                    // If the stored account differs, its notifications are cleared and a fresh
                    // State with a new device id is saved.
                    val current = existing?.takeIf { it.account == account } ?: run {
                        existing?.let { MobileNotifications.clear(context, it.account, it.messages) }
                        State(account).also(::save)
                    }
                    val now = System.currentTimeMillis() / 1000
                    // Throttles syncs. For example, lastSync 1000 and now 1050 gives 50, so the
                    // sync is skipped. A negative difference after a clock change falls outside
                    // 0..90, so the sync runs.
                    if (!force && now - current.lastSync in 0..90) return@use
                    val response = request(code, "/sync", mapOf(
                        "device_id" to current.device,
                        "version" to "1.0.23",
                        "cursor" to current.cursor,
                        "preferences" to preferences(),
                    ))
                    val batch = MobileMessagePolicy.parse(response, current.cursor)
                    coroutineContext.ensureActive()
                    // Drops the batch if the subscription changed while the request was in flight.
                    if (code() != code) return@use
                    // distinctBy keeps the first copy, so an existing message keeps its notified
                    // flag over a re-sent one. Only the 100 highest ids survive.
                    current.messages = (current.messages + batch.items).distinctBy { it.id }.sortedBy { it.id }.takeLast(100).toMutableList()
                    val revoked = current.messages.filter { !MobileMessagePolicy.current(it, batch) }
                    MobileNotifications.clear(context, account, revoked)
                    current.messages.removeAll(revoked.toSet())
                    val disabled = current.messages.filter { it.category !in batch.allowedCategories || !enabled(it) }
                    MobileNotifications.clear(context, account, disabled)
                    // Marking disabled messages as notified stops them from appearing if their
                    // category is enabled later.
                    disabled.forEach { it.notified = true }
                    current.cursor = batch.cursor
                    current.lastSync = now
                    current.pendingAck = (current.pendingAck + batch.items.map { it.id }).distinct().takeLast(100).toMutableList()
                    // Saving here keeps the new cursor even if showing notifications fails.
                    save(current)
                    // At most the three highest-id eligible messages are shown. Expiry is checked
                    // against the server's clock.
                    val notificationPool = current.messages.filter { !it.notified && it.expiresAt > batch.serverTime && enabled(it) && it.category in batch.allowedCategories }.takeLast(3)
                    for (message in notificationPool) {
                        if (code() != code) return@use
                        // notified is set only when show succeeds, so a failed show is retried on
                        // the next sync.
                        if (MobileNotifications.show(context, account, message)) message.notified = true
                    }
                    // Once notifications are allowed, the backlog is marked as seen so it never
                    // pops up later.
                    if (MobileNotifications.allowed(context)) current.messages.filter { it !in notificationPool }.forEach { it.notified = true }
                    save(current)
                    // An ack IOException is swallowed and the ids stay pending for the next sync,
                    // but a SecurityException propagates.
                    if (current.pendingAck.isNotEmpty()) try {
                        request(code, "/ack", mapOf("device_id" to current.device, "message_ids" to current.pendingAck))
                        if (code() == code) {
                            current.pendingAck.clear()
                            save(current)
                        }
                    } catch (_: IOException) {
                    }
            }
        }
    }
}
