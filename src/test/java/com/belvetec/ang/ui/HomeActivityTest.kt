/*
 * Runs HomeActivity under Robolectric by finding views through their text in the decor view tree,
 * clicking them, and reading what the activity started from the shadow application's queue of
 * started services. Probe requests are read back as TestServiceMessage extras. open() builds the
 * activity with VPN consent already given and keeps its controller, so close() can tear it down
 * and reset LteAccess.status. A SubscriptionStub on a StubServer serves two codes with fixed
 * server lists. Tests use it to add, replace and refresh a subscription. Started services do not
 * run by themselves; a test builds CoreVpnService or ProbeTestService when it needs their effect.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.CoreTestKit
import com.belvetec.ang.CoreTestKit.app
import com.belvetec.ang.CoreTestKit.await
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.lte.ActiveVpnSession
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.service.ProbeTestService
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.viewmodel.MainViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.ShadowTunBuilder
import stubs.StubServer
import stubs.SubscriptionStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
class HomeActivityTest {
    private var controller: ActivityController<HomeActivity>? = null
    /**
     * code12345 yields two entries, One and Two, and newcode99 yields one, Three; these counts
     * appear in the toasts and in the probe sizes below.
     */
    private val stub = SubscriptionStub()
        .serve("code12345", "vless://id@a.example:443#One\nvless://id@b.example:443#Two")
        .serve("newcode99", "vless://id@c.example:443#Three")
    private fun link(code: String) = "https://${ServiceSubscription.HOST}/$code"

    private fun open(): HomeActivity {
        // VPN consent already given, unless a test takes it back.
        ShadowVpnService.setPrepareResult(null)
        return Robolectric.buildActivity(HomeActivity::class.java).also { controller = it }.setup().get()
    }

    @After fun close() {
        // Null-safe for tests that never opened the activity; LteAccess.status is object-level
        // state, so it is reset for the next test.
        controller?.pause()?.stop()?.destroy()
        LteAccess.status.value = LteAccess.Status()
    }

    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } }.orEmpty())
    private inline fun <reified T : View> View.all() = tree().filterIsInstance<T>()
    // The nearest view that reacts: a row's title is clicked through its row.
    private fun Activity.click(text: String) = generateSequence<View>(window.decorView.all<TextView>().first { it.text == text }) { it.parent as? View }
        .first { it.hasOnClickListeners() }.performClick()
    /**
     * Indexes Pro1NavItem views in tree order; these tests use 0 for the power-button page and 1
     * for the server list.
     */
    private fun Activity.nav(page: Int) = window.decorView.all<Pro1NavItem>()[page].performClick()
    private fun started() = shadowOf(app).nextStartedService?.component?.className
    /**
     * Takes the next started-service intent off the queue, so every probed() or message() call
     * uses up one start.
     */
    private fun message() = shadowOf(app).nextStartedService.getSerializableExtra(MessageUtil.CONTENT) as TestServiceMessage
    private fun probed() = message().guids
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun submitLink(code: String) = dialog().apply {
        // The dialog's own listener is set once it has shown.
        shadowOf(Looper.getMainLooper()).idle()
        window!!.decorView.all<EditText>().single().setText(link(code))
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun opensRefreshesAndPings() = stub.install(StubServer()).start().use {
        SubscriptionOperations.add(link("code12345"))
        ClientPreferences.set("pro1_ping_refresh", true)
        val seen = stub.requests.size
        // A new app open, also after another test's open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1))
        open()
        // Waits for both a new subscription request and a queued service start; peek leaves the
        // intent in place, so probed() can read the two guids, one per server.
        await { stub.requests.size > seen && shadowOf(app).peekNextStartedService() != null }
        assertEquals(2, probed().size)
    }

    @Test
    fun powerButtonConnectsAfterConsentAndDisconnects() {
        ClientPreferences.set("pro1_connect_style", "power"); ClientPreferences.set("pro1_live_ping", false)
        CoreTestKit.selectServer()
        val home = open()
        // Consent is taken back after opening, so the power click must launch the consent
        // activity; its result is then fed back as RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        home.nav(0)
        val power = home.window.decorView.all<Pro1PowerButton>().single()
        power.performClick()
        shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(CoreVpnService::class.java.name, started())
        Robolectric.buildService(CoreVpnService::class.java).create().startCommand(0, 1)
        // pending covers the time between the click and the service's confirmation, so the wait
        // needs both flags.
        await { power.connected && !power.pending }
        power.performClick()
        await { !power.connected && !power.pending }
    }

    @Test
    fun addsReplacesAndRemovesTheSubscription() = stub.install(StubServer()).start().use {
        val home = open()
        fun done(text: String) = await { ShadowToast.getTextOfLatestToast() == text }
        home.click("+ Добавить подписку")
        submitLink("code12345")
        done("Добавлено серверов: 2")
        home.click("Изменить ссылку")
        submitLink("newcode99")
        done("Ссылка заменена. Загружено серверов: 1.")
        // Replacing the link dropped One and Two; only Three is left among the stored servers.
        assertEquals(listOf("Three"), MmkvManager.decodeAllServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks })
        home.click("Удалить")
        // Removal asks for confirmation first; the positive button confirms it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        done("Подписка удалена с устройства.")
    }

    @Test
    fun serversSortSearchFilterSelectTestAndCancel() {
        ClientPreferences.set("pro1_ping_method", "tcp")
        // Delays are 0 for Alpha, 300 for Beta and 100 for Gamma. Each server points to a fresh
        // free port, so a tcp probe of any of them fails.
        val (a, b, c) = listOf("Alpha" to 0L, "Beta" to 300L, "Gamma" to 100L).map { (name, delay) ->
            MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = name, server = "localhost",
                serverPort = "${CoreTestKit.freePort()}", password = "id")).also { MmkvManager.encodeServerTestDelayMillis(it, delay) }
        }
        ClientPreferences.set("pro1_server_sort", "ping"); ClientPreferences.set("pro1_ping_display", "both")
        val home = open()
        home.nav(1)
        fun names() = home.window.decorView.all<TextView>().map { it.text.toString() }.filter { it in setOf("Alpha", "Beta", "Gamma") }
        // Sorting by ping gives Gamma 100, Beta 300, then Alpha 0: a delay of 0 sorts after every
        // measured delay.
        assertEquals(listOf("Gamma", "Beta", "Alpha"), names())
        assertTrue(home.window.decorView.all<TextView>().any { it.text == "▮▮▮▮ 100 мс" })
        home.click("Доступные")
        // The available filter drops Alpha, so a delay of 0 does not count as available.
        assertEquals(listOf("Gamma", "Beta"), names())
        // The search "bet" matches "Beta" regardless of case.
        home.window.decorView.all<EditText>().single().setText("bet")
        assertEquals(listOf("Beta"), names())
        home.click("Beta")
        assertEquals(b, MmkvManager.getSelectServer())
        home.nav(1)
        home.click("Проверить")
        // peek keeps the intent in the queue for probed(), and one is reused to run the probe
        // service.
        val one = shadowOf(app).peekNextStartedService()
        assertEquals(listOf(b), probed())
        Robolectric.buildService(ProbeTestService::class.java, one).create().startCommand(0, 1)
        // Waits until Beta's stored delay turns negative, because its port is closed, and the
        // model's probe state stops running.
        await { MmkvManager.decodeServerAffiliationInfo(b)!!.testDelayMillis < 0 && home.model.probeState.value!!.running.not() }
        // Beta failed: the available-only list drops it.
        home.nav(1)
        // The search text "bet" still applies and Beta is no longer available, so nothing is
        // listed.
        assertEquals(emptyList<String>(), names())
        home.click("Проверить пинг")
        // Pinging all probes every server, whatever the filter and search show.
        assertEquals(setOf(a, b, c), probed().toSet())
        home.click("Остановить проверку")
        assertEquals(MessageUtil.MSG_TEST_CANCEL, message().key)
    }

    @Test
    fun lteRecoveryShowsItsDialogAndConnects() {
        val home = open()
        // Setting a recovery status shows its dialog once the main looper runs.
        LteAccess.status.value = LteAccess.Status("recovering", recovery = true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog().isShowing)
        val guid = CoreTestKit.selectServer()
        // Clearing the selection shows that the recovery request itself selects guid before
        // CoreVpnService is started.
        MmkvManager.setSelectServer("")
        home.model.recoveryConnectRequest.value = MainViewModel.RecoveryRequest(guid)
        assertEquals(listOf(guid, CoreVpnService::class.java.name), listOf(MmkvManager.getSelectServer(), started()))
    }

    @Test
    fun startupActionsFailKeepOrAutoConnect() {
        val home = open()
        // Runs the startup actions directly and returns the class of the next started service,
        // taking it off the queue; null means nothing started.
        fun startup(auto: Boolean) = runBlocking { homeActivityStartupActions(ClientPreferences, home, auto) }.let { started() }
        CoreTestKit.selectServer()
        ClientPreferences.set("pro1_auto_connect", true); ClientPreferences.set("pro1_ping_open", true)
        // Without auto-connect, ping-on-open starts the probe service.
        assertEquals(ProbeTestService::class.java.name, startup(false))
        // On-demand owns the connection: no auto-connect.
        ClientPreferences.set("pro1_on_demand", "wifi")
        assertNotEquals(CoreVpnService::class.java.name, startup(true))
        ClientPreferences.set("pro1_on_demand", "off")
        assertEquals(CoreVpnService::class.java.name, startup(true))
        home.pending = false
        // A subscription that fails to load under a running connection keeps it: nothing starts.
        MmkvManager.encodeSubscription("sub", SubscriptionItem("PRO1VPN", link("code12345")))
        // Marks a connection as running for the next startup call.
        ActiveVpnSession.start()
        assertNull(startup(true))
        ActiveVpnSession.stop()
        // An LTE store that cannot be locked makes the refresh itself fail.
        File(app.filesDir, "lte-reserve/.lock").apply { delete(); mkdirs() }
        startup(false)
        assertEquals("Не удалось обновить подписки при запуске", ShadowToast.getTextOfLatestToast())
    }
}
