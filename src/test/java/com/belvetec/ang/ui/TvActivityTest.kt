package com.belvetec.ang.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.CoreTestKit
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionOperations
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.service.ProbeTestService
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.subscription.ServiceSubscription
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.PairingStub
import stubs.ShadowTunBuilder
import stubs.StubServer
import stubs.SubscriptionStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class], qualifiers = "w960dp-h540dp-land-television")
class TvActivityTest {
    private val subscriptions = SubscriptionStub().serve("tvcode123", "vless://id@a.example:443#One\nvless://id@b.example:443#LTE Two")
    private val pairing = PairingStub()
    private lateinit var server: StubServer
    private val link = "https://${ServiceSubscription.HOST}/tvcode123"

    @Before fun up() { server = StubServer().also { subscriptions.install(it); pairing.install(it) }.start() }
    @After fun down() = server.close()

    private fun open() = Robolectric.buildActivity(TvActivity::class.java).setup().get()

    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

    private fun TvActivity.find(label: String) =
        views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.isShown && it.text.startsWith(label) }

    private fun TvActivity.click(label: String) {
        find(label)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Host time runs ahead of real time so the 4 s poll comes round quickly. */
    private fun until(condition: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000
        while (!condition() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun TvActivity.shownCode() = pairCode?.text.toString().replace(" – ", "")

    @Test
    fun anApprovedCodeImportsItsSubscriptionAndOpensTheConnectionPage() {
        val tv = open()
        until { pairing.codes.size == 1 && tv.shownCode() == pairing.codes[0] }
        assertNotNull(tv.qr?.drawable)
        assertTrue(pairing.approve(pairing.codes[0], link))
        until { tv.page == 0 && SubscriptionOperations.current() != null }
        assertEquals(link, SubscriptionOperations.current()!!.subscription.url)
        assertEquals("Подписка добавлена. Нажмите «Подключиться»", tv.status.text)
        // The TV said it is done, so the code is gone from the service.
        until { pairing.codes.isEmpty() }
    }

    @Test
    fun aGoneCodeAsksForANewOne() {
        val tv = open()
        until { pairing.codes.size == 1 && tv.pairStatus?.text?.startsWith("Код действует") == true }
        val old = pairing.codes[0]
        pairing.expire(old)
        until { tv.pairStatus?.text == "Код истёк. Получите новый" }
        tv.click("Получить новый код")
        until { pairing.codes.size == 1 && tv.shownCode() == pairing.codes[0] }
        assertTrue(old != pairing.codes[0])
    }

    @Test
    fun aManualLinkImportsUpdatesAndIsDeleted() {
        val tv = open()
        tv.click("Ввести ссылку вручную")
        views(dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("https://sub.mirror-a.example/tvcode123")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { tv.page == 0 && MmkvManager.decodeAllServerList().size == 2 }
        subscriptions.serve("tvcode123", "vless://id@a.example:443#One\nvless://id@c.example:443#Three")
        tv.click("Подписка")
        tv.click("Обновить подписку")
        until { tv.status.text == "Загружено серверов: 2. Ошибок: 0" }
        assertEquals(listOf("One", "Three"), MmkvManager.decodeAllServerList().map { MmkvManager.decodeServerConfig(it)!!.remarks })
        tv.click("Удалить подписку с ТВ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { tv.page == 2 && SubscriptionOperations.current() == null }
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
    }

    @Test
    fun theServersPageFiltersLteTestsAndSelects() {
        runBlocking { SubscriptionOperations.importUrl(link) }
        val (one, two) = listOf("One", "LTE Two").map { name -> MmkvManager.decodeAllServerList().first { MmkvManager.decodeServerConfig(it)!!.remarks == name } }
        ClientPreferences.set("pref_delay_test_url", "http://localhost:${CoreTestKit.freePort()}/")
        val tv = open()
        tv.click("Серверы")
        tv.click("LTE")
        assertNull(tv.find("One"))
        // The host runs the test service for each request: the LTE tab's, then the first server's.
        fun tested(guid: String) {
            Robolectric.buildService(ProbeTestService::class.java, shadowOf(CoreTestKit.app).nextStartedService).create().startCommand(0, 1)
            until { MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis == -1L && tv.find(tv.getString(android.R.string.cancel)) == null }
        }
        tv.click("Проверить LTE-серверы")
        tested(two)
        assertNull(MmkvManager.decodeServerAffiliationInfo(one))
        tv.click("Все серверы")
        tv.click("Проверить · ")
        tested(one)
        until { tv.find("Проверить · Нет ответа") != null }
        tv.click("LTE Two")
        assertEquals(listOf(0, two), listOf(tv.page, MmkvManager.getSelectServer()))
    }

    @Test
    fun settingsToggleAndSetTheInterval() {
        val tv = open()
        tv.click("Настройки")
        tv.click("Проверять пинг автоматически")
        assertNotNull(tv.find("Проверять пинг автоматически · Выключено"))
        assertFalse(ClientPreferences.bool("pro1_live_ping", true))
        tv.click("Интервал проверки")
        dialog().listView.performItemClick(null, 2, 2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("60", ClientPreferences.string("pro1_live_ping_interval"))
        assertNotNull(tv.find("Интервал проверки · 60 с"))
    }

    @Test
    fun connectsAndDisconnects() {
        CoreTestKit.selectServer()
        ClientPreferences.set("pro1_live_ping", false)
        val tv = open()
        tv.click("Подключение")
        tv.click("Подключить VPN")
        // The user allows the VPN on the consent screen; the host runs the service the app started.
        val consent = shadowOf(tv).nextStartedActivityForResult
        shadowOf(tv).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val started = shadowOf(CoreTestKit.app).nextStartedService
        assertEquals(CoreVpnService::class.java.name, started.component?.className)
        Robolectric.buildService(CoreVpnService::class.java, started).create().startCommand(0, 1)
        until { tv.find("Отключить VPN") != null }
        tv.click("Отключить VPN")
        until { !CoreServiceManager.isRunning && tv.find("Подключить VPN") != null }
    }
}
