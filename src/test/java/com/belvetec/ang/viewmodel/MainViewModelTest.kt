package com.belvetec.ang.viewmodel

import com.belvetec.ang.CoreTestKit
import com.belvetec.ang.CoreTestKit.app
import com.belvetec.ang.CoreTestKit.await
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.service.ProbeTestService
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.util.MessageUtil
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowTunBuilder
import stubs.StubServer
import stubs.SubscriptionStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class MainViewModelTest {
    private val model = MainViewModel(app).apply { startListenBroadcast() }

    private fun refresh() = runBlocking { model.refreshSubscriptionsOnOpen().await() }
        .also { model.lteStatus.observeForever {}; await { model.openRefreshRunning.value == false } }

    @Test
    fun openRefreshPostsItsResultAndTheLteStage() {
        val stub = SubscriptionStub().serve("code12345", "vless://id@a.example:443#One\nvless://id@b.example:443#Two")
        stub.install(StubServer()).start().use {
            SubscriptionOperations.add("https://${ServiceSubscription.HOST}/code12345")
            val result = refresh()
            assertEquals(2, result.configCount)
            assertEquals(result, model.openRefreshResult.value)
            assertEquals("updated", model.lteStatus.value!!.stage)
            // Every host fails and no reserve is known: offline.
            ServiceSubscription.HOSTS.forEach { stub.fail(it) }
            assertEquals(1, refresh().failureCount)
            assertEquals("offline", model.lteStatus.value!!.stage)
        }
    }

    @Test
    fun aRecoveryThatDisplacesTheReserveCheckKeepsItsStage() {
        val stub = SubscriptionStub().serve("code12345", """[{"remarks":"Москва LTE","outbounds":[{"tag":"p","protocol":"vless",
            "settings":{"vnext":[{"address":"a.example","port":443}]}}]}]""")
        var recovered = false
        // The open refresh's reserve check probes here; meanwhile a refresh finds every host down and recovers.
        val probed = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (!recovered) {
                        recovered = true
                        ServiceSubscription.HOSTS.forEach { stub.fail(it) }
                        AngConfigManager.updateConfigViaSubAll()
                    }
                    return MockResponse(204)
                }
            }
            start()
        }
        ClientPreferences.set("pref_delay_test_url", probed.url("/").toString())
        stub.install(StubServer()).start().use {
            SubscriptionOperations.add("https://${ServiceSubscription.HOST}/code12345")
            refresh()
            assertEquals(listOf(true, "recovering"), listOf(recovered, LteAccess.status.value.stage))
        }
        probed.close()
    }

    @Test
    fun aSwitchWhileRunningRestartsOnceAndRefusesASecond() {
        val service = mutableListOf<Int>().also { list -> MessageUtil.register(app, MessageUtil.ACTION_SERVICE) { what, _ -> list += what } }
        model.selectServer("a")
        assertEquals("a", MmkvManager.getSelectServer())
        MessageUtil.sendMsg2UI(app, MessageUtil.MSG_STATE_RUNNING, "")
        await { model.isRunning.value == true }
        model.selectServer("b")
        model.selectServer("c")
        await { service.isNotEmpty() }
        assertEquals(listOf(true, "b", listOf(MessageUtil.MSG_STATE_RESTART)),
            listOf(model.serverSwitching.value, MmkvManager.getSelectServer(), service))
        // The restarted service reports back; the next switch is allowed.
        MessageUtil.sendMsg2UI(app, MessageUtil.MSG_STATE_START_SUCCESS, "")
        await { model.serverSwitching.value == false }
        model.selectServer("c")
        assertEquals("c", MmkvManager.getSelectServer())
    }

    @Test
    fun serverTestsCountUpStoreDelaysAndEnd() = ServerSocket(0).use { open ->
        ClientPreferences.set("pro1_ping_method", "tcp")
        val up = server(open.localPort)
        val down = server(CoreTestKit.freePort())
        model.testServers(listOf(up, down))
        assertEquals(MainViewModel.ProbeState(true, 0, 2), model.probeState.value)
        Robolectric.buildService(ProbeTestService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await { model.probeState.value?.running == false }
        assertEquals(2, model.probeState.value!!.completed)
        await { listOf(up, down).all { MmkvManager.decodeServerAffiliationInfo(it) != null } }
        assert(MmkvManager.decodeServerAffiliationInfo(up)!!.testDelayMillis > 0)
        assertEquals(-1L, MmkvManager.decodeServerAffiliationInfo(down)!!.testDelayMillis)
    }

    @Test
    fun recoveryMovesOnWhenAStartFailsAndChecksAccessThroughTheConnection() {
        val stub = SubscriptionStub().serve("code12345", "vless://id@a.example:443#One")
        stub.install(StubServer()).start().use {
            SubscriptionOperations.add("https://${ServiceSubscription.HOST}/code12345")
            val guid = CoreTestKit.selectServer()
            // The activity's part, played by the host: select the asked server, run the service.
            model.recoveryConnectRequest.observeForever { request ->
                request ?: return@observeForever
                model.recoveryConnectRequest.value = null
                MmkvManager.setSelectServer(request.id)
                Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)
            }
            val seen = stub.requests.size
            model.connectRecoveryServers(listOf("missing", guid))
            await { LteAccess.status.value.stage == "connected" }
            assertEquals(listOf(seen + 1, guid), listOf(stub.requests.size, MmkvManager.getSelectServer()))
            CoreServiceManager.stopVService(app)
            await { !CoreServiceManager.isRunning }
        }
    }

    private fun server(port: Int) =
        MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = "S$port", server = "localhost", serverPort = "$port", password = "id"))
}
