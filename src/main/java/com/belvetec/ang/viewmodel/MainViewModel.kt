package com.belvetec.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.res.AssetManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.diagnostics.Diagnostics
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.lte.ActiveVpnSession
import com.belvetec.ang.lte.ConnectedSubscriptionAccess
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.lte.LteFailover
import com.belvetec.ang.lte.LteStore
import com.belvetec.ang.telemetry.ConnectionSnapshot
import com.belvetec.ang.update.AppUpdater
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.ServerSwitchGuard
import java.io.File
import java.io.Serializable
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** What the start screens show and start: connection state, refresh, server tests, LTE recovery. */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    data class ProbeState(val running: Boolean = false, val completed: Int = 0, val total: Int = 0)

    /** A recovered server the activity is asked to connect (it owns VPN consent and the start). */
    data class RecoveryRequest(val id: String)

    private val app get() = getApplication<Application>()

    val isRunning = MutableLiveData(CoreServiceManager.isRunning)
    val serverSwitching = MutableLiveData(false)
    val openRefreshRunning = MutableLiveData(false)
    val openRefreshResult = MutableLiveData<SubscriptionUpdateResult>()
    val connectionSnapshot = MutableLiveData<ConnectionSnapshot>()
    val lteStatus: LiveData<LteAccess.Status> = LteAccess.status.asLiveData()
    val probeState = MutableLiveData(ProbeState())
    /** Fires when the server list changed as a whole (tests ended, subscription refreshed). */
    val updateListAction = MutableLiveData<Unit>()
    val recoveryConnectRequest = MutableLiveData<RecoveryRequest?>()
    var recoveryAutoStarted = false

    private var receiver: BroadcastReceiver? = null
    private val switchGuard = ServerSwitchGuard()
    private var refresh: Deferred<SubscriptionUpdateResult>? = null
    private var recovery: Job? = null
    /** Start reports so far and the last one's outcome (31 true, 33 false), for a recovery connect. */
    private val starts = MutableStateFlow(0 to false)
    private var permissionPending = false

    /** Called on every activity create: the view model outlives recreation, so it registers once. */
    fun startListenBroadcast() {
        if (receiver == null) receiver = MessageUtil.register(app, MessageUtil.ACTION_UI, ::onMessage)
    }

    override fun onCleared() {
        receiver?.let(app::unregisterReceiver)
        receiver = null
    }

    private fun onMessage(what: Int, content: Serializable?) {
        when (what) {
            MessageUtil.MSG_STATE_RUNNING, MessageUtil.MSG_STATE_START_SUCCESS -> running(true)
            MessageUtil.MSG_STATE_NOT_RUNNING, MessageUtil.MSG_STATE_START_FAILURE,
            MessageUtil.MSG_STATE_STOP_SUCCESS -> running(false)
            // The service stops itself; the expired stage makes LteRecoveryUi show the text.
            MessageUtil.MSG_LTE_EXPIRED -> LteAccess.expired()
            MessageUtil.MSG_SNAPSHOT -> (content as? ConnectionSnapshot)?.let { connectionSnapshot.value = it }
            MessageUtil.MSG_PROBE_EVENT -> (content as? RealPingEvent)?.let(::probeEvent)
        }
        if (what == MessageUtil.MSG_STATE_START_SUCCESS || what == MessageUtil.MSG_STATE_START_FAILURE) {
            starts.value = starts.value.first + 1 to (what == MessageUtil.MSG_STATE_START_SUCCESS)
        }
    }

    /** Any state report ends a switch: the restart either came up or failed. */
    private fun running(value: Boolean) {
        isRunning.value = value
        if (switchGuard.complete()) serverSwitching.value = false
    }

    /**
     * Stopped: only the selection changes. Running: the service restarts on the new server (message
     * 5), one switch at a time; reconnect = false leaves a connection already on guid alone.
     */
    fun selectServer(guid: String, reconnect: Boolean = true) {
        if (isRunning.value != true) return MmkvManager.setSelectServer(guid)
        if (!reconnect && guid == MmkvManager.getSelectServer()) return
        switchGuard.begin() ?: return
        serverSwitching.value = true
        MmkvManager.setSelectServer(guid)
        MessageUtil.sendMsg2Service(app, MessageUtil.MSG_STATE_RESTART, "")
    }

    /** A refresh already in flight is shared, so resume and a manual update don't run two. */
    fun refreshSubscriptionsOnOpen(): Deferred<SubscriptionUpdateResult> {
        refresh?.takeIf { it.isActive }?.let { return it }
        openRefreshRunning.value = true
        return viewModelScope.async(Dispatchers.IO) {
            try {
                LteAccess.begin()
                val result = AngConfigManager.updateConfigViaSubAll()
                LteAccess.refreshed(result.failureCount == 0 && result.configCount > 0)
                // Reserves are probed outside a VPN session only; validate would otherwise replace
                // the refresh's stage with "subscription_unavailable".
                val current = SubscriptionOperations.current()
                if (current != null && !ActiveVpnSession.isActive()) {
                    LteAccess.validate(current.subscription.url, current.guid)
                }
                openRefreshResult.postValue(result)
                updateListAction.postValue(Unit)
                result
            } finally {
                openRefreshRunning.postValue(false)
            }
        }.also { refresh = it }
    }

    fun testServers(guids: List<String>) {
        probeState.value = ProbeState(true, 0, guids.size)
        MessageUtil.sendMsg2TestService(app, TestServiceMessage(MessageUtil.MSG_TEST_RUN, guids))
    }

    fun cancelTests() = MessageUtil.sendMsg2TestService(app, TestServiceMessage(MessageUtil.MSG_TEST_CANCEL))

    private fun probeEvent(event: RealPingEvent) {
        val state = probeState.value ?: ProbeState()
        when (event) {
            is RealPingEvent.Result -> {
                probeState.value = state.copy(completed = state.completed + 1)
                viewModelScope.launch(Dispatchers.IO) {
                    MmkvManager.encodeServerTestDelayMillis(event.guid, event.value)
                    LteStore.recordProfile(event.guid, event.value)
                }
                Diagnostics.record(
                    app, "checker", "probe", if (event.value > 0) null else "TRANSPORT_ERROR",
                    mapOf("ok" to (event.value > 0), "latency" to event.value),
                    Diagnostics.probeContext(event.guid)
                )
            }
            is RealPingEvent.Finish -> {
                probeState.value = state.copy(running = false)
                updateListAction.value = Unit
            }
            // Results already count the progress; its text is for notifications.
            is RealPingEvent.Progress -> Unit
        }
    }

    /**
     * Tries ids in order: the activity connects each (recoveryConnectRequest) and the running
     * connection must then download the subscription. LteAccess never sets the connecting and
     * connected stages itself; a run that finds none gives the previous status back.
     */
    fun connectRecoveryServers(ids: List<String>) {
        recovery?.cancel()
        recovery = viewModelScope.launch {
            val before = LteAccess.status.value
            LteAccess.status.value = before.copy(stage = "connecting")
            val account = SubscriptionOperations.current()?.subscription?.url
            val found = LteFailover.run(ids, ::connect) { id -> account != null && access(account, id) }
            if (LteAccess.status.value.stage == "connecting") {
                LteAccess.status.value = if (found != null) before.copy(stage = "connected") else before
            }
        }
    }

    /**
     * Every way the activity connects ends in a start report (31/33), which may arrive before this
     * waits, hence the count. The consent screen may take longer than the timeout.
     */
    private suspend fun connect(id: String): Boolean {
        val seen = starts.value.first
        recoveryConnectRequest.value = RecoveryRequest(id)
        while (true) {
            val started = withTimeoutOrNull(15_000L) { starts.first { it.first > seen } }
            if (started != null) return started.second && MmkvManager.getSelectServer() == id
            if (!permissionPending) return false
        }
    }

    private suspend fun access(account: String, id: String) = withContext(Dispatchers.IO) {
        runCatching {
            !HttpUtil.getSubscriptionResponse(ConnectedSubscriptionAccess.request(account, id)).body.isNullOrEmpty()
        }.getOrDefault(false)
    }

    fun setRecoveryPermissionPending(pending: Boolean) {
        permissionPending = pending
    }

    /** The user ends recovery: the connect run and any reserve probing stop. */
    fun stopLteRecovery() {
        recovery?.cancel()
        LteAccess.cancel()
    }

    /** A manual toggle or a refused consent ends a recovery connect run, and only that. */
    fun cancelLteRecovery() {
        if (recovery?.isActive == true) stopLteRecovery()
    }

    /** Geo files bundled with the app go where the core reads them, unless a newer copy is there. */
    fun initAssets(assets: AssetManager) {
        viewModelScope.launch(Dispatchers.IO) {
            val dir = File(app.filesDir, "assets").apply { mkdirs() }
            val installed = app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
            assets.list("")?.filter { it.endsWith(".dat") }?.forEach { name ->
                val target = File(dir, name)
                if (!target.exists() || target.lastModified() < installed) {
                    assets.open(name).use { input -> target.outputStream().use(input::copyTo) }
                }
            }
        }
    }

    fun checkAppUpdateOnOpen() {
        // Automatic checks follow the auto-update switch; the update screen's button still checks.
        if (!AppUpdater.enabled(app)) return
        viewModelScope.launch {
            runCatching { AppUpdater.check(app, download = false, automatic = true) }
        }
    }
}
