/*
 * Runs probe batches over the stored reserve entries of a subscription and publishes their
 * progress through one status flow. recover downloads the subscription through each reserve's
 * proxy and keeps only bodies that parse into profiles, while validate measures each reserve's
 * latency and installs the verified reserves if nothing interrupted it. Only one batch is held in
 * active at a time. begin, cancel, expired and preserveConnection each cancel that batch, bump
 * generation so late results from older batches are dropped, and set the status stage. The last
 * three also set cancelled, which makes recover and validate return at once until begin clears it.
 */
package com.belvetec.ang.lte

import com.belvetec.ang.AngApplication
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.SubscriptionResponse
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.service.HttpProfileProbe
import com.belvetec.ang.subscription.XraySubscription
import com.belvetec.ang.util.HttpUtil
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow

object LteAccess {
    /**
     * Snapshot of probe progress; alive counts reachable reserves and workingKeys lists their
     * keys.
     */
    data class Status(
        val stage: String = "idle",
        val completed: Int = 0,
        val total: Int = 0,
        val alive: Int = 0,
        val viaLte: Boolean = false,
        val recovery: Boolean = false,
        val workingKeys: List<String> = emptyList(),
    )

    /**
     * Observable progress; every transition replaces the whole value, either with a new Status or
     * with a copy.
     */
    val status = MutableStateFlow(Status())

    /**
     * The one batch currently running, or null; finishing methods clear it only if it still holds
     * their own batch.
     */
    private val active = AtomicReference<LteProbeBatch<*>?>()
    /**
     * Bumped by every transition; a result callback whose captured value no longer matches belongs
     * to a superseded run and is ignored.
     */
    private val generation = AtomicLong()

    /**
     * Volatile makes a write from one thread visible to every other thread that reads the flag.
     */
    @Volatile
    private var cancelled = false

    /**
     * Must run before recover or validate after a cancel, expiry or preserved connection, since
     * those return early while cancelled is set.
     */
    fun begin() {
        generation.incrementAndGet()
        cancelled = false
        active.getAndSet(null)?.cancel()
        status.value = Status(stage = "checking")
    }

    /**
     * Keeps the counts and keys of the last status and changes only the stage.
     */
    fun cancel() {
        generation.incrementAndGet()
        cancelled = true
        active.getAndSet(null)?.cancel()
        status.value = status.value.copy(stage = "cancelled")
    }

    /**
     * Starts from a fresh status, so earlier progress and working keys are dropped.
     */
    fun expired() {
        generation.incrementAndGet()
        cancelled = true
        active.getAndSet(null)?.cancel()
        status.value = Status(stage = "expired", recovery = true)
    }

    /**
     * Also sets cancelled, so later recover or validate calls do nothing until begin.
     */
    fun preserveConnection() {
        generation.incrementAndGet()
        cancelled = true
        active.getAndSet(null)?.cancel()
        // Stops probing without touching the running connection and starts
        // from a fresh status instead of the previous probe status.
        status.value = Status(stage = "subscription_unavailable")
    }

    /**
     * Returns what the batch yields. Returns null when cancelled, while a VPN session is active,
     * with no reserves, or for a blocked account.
     */
    fun recover(request: UrlContentRequest): SubscriptionResponse? {
        if (cancelled) return null
        if (ActiveVpnSession.isActive()) {
            preserveConnection()
            return null
        }
        val subscriptionUrl = request.url
        // Higher success first, ties broken by fewer failures, e.g. (success 5, failures 2), (5,
        // 0), (3, 0) is probed as (5, 0), (5, 2), (3, 0).
        val reserves = LteStore.state(subscriptionUrl).entries
            .sortedWith(compareByDescending<LteCatalog.Entry> { it.success }.thenBy { it.failures })
        if (reserves.isEmpty()) return null
        if (LteAuthorization.blockedAccount(subscriptionUrl)) {
            expired()
            return null
        }
        // The core environment is initialised before any probe starts.
        CoreNativeManager.initCoreEnv(AngApplication.application)
        val batch = newBatch<SubscriptionResponse>(reserves)
        // Unlike validate, recovery displaces a running batch instead of giving way to it. The bump
        // makes the displaced batch's late results and its install stale.
        val startedGeneration = generation.incrementAndGet()
        // Swapping in the new batch before cancelling the old one means active never points at a
        // cancelled batch.
        val previous = active.getAndSet(batch)
        previous?.cancel()
        status.value = Status(stage = "recovering", total = reserves.size, recovery = true)
        var completed = 0
        try {
            // Hands back whatever the batch run yields; recover passes firstSuccess as true,
            // validate as false.
            return batch.run(
                firstSuccess = true,
                probe = { reserve ->
                    if (cancelled || ActiveVpnSession.isActive() ||
                        LteAuthorization.blockedAccount(subscriptionUrl)
                    ) null else HttpProfileProbe.withProxy(reserve.config) { port, password ->
                        val subscription = HttpUtil.getSubscriptionResponse(
                            request.copy(timeout = 7_000, lteProxyPort = port, lteProxyUser = "probe", lteProxyAuth = password)
                        )
                        // Accept only a body that parses into at least one profile.
                        subscription.takeUnless { XraySubscription.parse(it.body).isEmpty() }
                    }
                },
                result = { reserve, downloaded ->
                    if (startedGeneration != generation.get()) {
                        // A newer transition or run has started since this recovery, so this
                        // result is dropped.
                        return@run
                    }
                    if (ActiveVpnSession.isActive()) {
                        // preserveConnection bumps generation, so every later result of this batch
                        // is dropped too.
                        preserveConnection()
                        return@run
                    }
                    if (LteAuthorization.blockedAccount(subscriptionUrl)) {
                        // Stop before counting or recording this result once
                        // the account is no longer allowed.
                        expired()
                        return@run
                    }
                    completed += 1
                    val success = downloaded != null
                    LteStore.mark(subscriptionUrl, reserve.key, success)
                    status.value = Status(
                        stage = "recovering",
                        completed = completed,
                        total = reserves.size,
                        alive = if (success) 1 else 0,
                        viaLte = success,
                        recovery = true,
                        workingKeys = if (success) listOf(reserve.key) else emptyList(),
                    )
                }
            )
        } finally {
            // Clear only this batch, never a newer one.
            active.compareAndSet(batch, null)
        }
    }

    /**
     * After a cancellation the stage stays as it is; otherwise only the stage changes.
     */
    fun refreshed(ok: Boolean) {
        if (!cancelled) status.value = status.value.copy(stage = if (ok) "updated" else "offline")
    }

    fun validate(account: String, subId: String) {
        if (cancelled) return
        if (ActiveVpnSession.isActive()) {
            preserveConnection()
            return
        }
        if (LteAuthorization.blockedAccount(account)) {
            expired()
            return
        }
        // Read without bumping, unlike recover, so starting a validation never makes another run's
        // results stale.
        val startedGeneration = generation.get()
        val reserves = LteStore.state(account).entries
        if (reserves.isEmpty()) return
        CoreNativeManager.initCoreEnv(AngApplication.application)
        val batch = newBatch<Long>(reserves)
        // Gives way to any batch already running; the batch just built is then discarded and
        // nothing is probed.
        if (!active.compareAndSet(null, batch)) return
        var completed = 0
        var alive = 0
        val preservedViaLte = status.value.viaLte
        val preservedRecovery = status.value.recovery
        // Seeded from the previous status, so keys found working earlier stay counted; with
        // earlier keys a, b and new successes on b, c, alive ends at 3.
        val working = status.value.workingKeys.toMutableSet()
        alive = working.size
        status.value = Status(
            stage = "validating",
            total = reserves.size,
            viaLte = preservedViaLte,
            recovery = preservedRecovery,
        )
        try {
            // A probe counts as a failure when it is skipped or measures no positive latency, and
            // then arrives here as null.
            batch.run(
                firstSuccess = false,
                probe = { reserve ->
                    if (ActiveVpnSession.isActive() ||
                        LteAuthorization.blockedAccount(account)
                    ) null else HttpProfileProbe.measure(
                        reserve.config, SettingsManager.getDelayTestUrl(), "GET", 6000
                    )
                        .takeIf { it > 0L }
                },
                result = { reserve, latency ->
                    if (startedGeneration != generation.get()) {
                        return@run
                    }
                    if (ActiveVpnSession.isActive()) {
                        preserveConnection()
                        return@run
                    }
                    if (LteAuthorization.blockedAccount(account)) {
                        expired()
                        return@run
                    }
                    completed += 1
                    if (latency != null) {
                        working += reserve.key
                        // A set, so a key already present does not raise alive again.
                        alive = working.size
                    }
                    LteStore.mark(account, reserve.key, latency != null, latency ?: -1L)
                    status.value = Status(
                        stage = "validating",
                        completed = completed,
                        total = reserves.size,
                        alive = alive,
                        viaLte = preservedViaLte,
                        recovery = preservedRecovery,
                        workingKeys = working.toList(),
                    )
                }
            )
            // Installs only if no transition or recovery ran meanwhile, and re-checks the account,
            // since it may have been blocked during probing.
            if (!cancelled && startedGeneration == generation.get()) {
                if (!LteAuthorization.blockedAccount(account)) {
                    LteStore.installVerifiedReserves(account, subId)
                    status.value = Status("ready", completed, reserves.size, alive, preservedViaLte, preservedRecovery, working.toList())
                } else {
                    expired()
                }
            }
        } finally {
            // Leaves a batch that replaced this one in place.
            active.compareAndSet(batch, null)
        }
    }

    private fun <T> newBatch(reserves: List<LteCatalog.Entry>) =
        LteProbeBatch<T>(reserves)
}
