/*
 * Tests SubscriptionOperations against a stub subscription service. Adding or importing a link
 * stores its servers under one subscription, selects a server, and keeps usage and title. add
 * refuses a second link, while importUrl replaces the subscription only when the new link loads
 * servers. Refreshes and the periodic UpdateTask rewrite the list, and remove clears servers,
 * selection and LTE reserves. Each test starts its own stub server and closes it afterwards.
 */
package com.belvetec.ang.handler

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvetec.ang.lte.LteStore
import com.belvetec.ang.subscription.ServiceSubscription
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.SubscriptionStub

@RunWith(RobolectricTestRunner::class)
class SubscriptionOperationsTest {
    /**
     * serve sets the body for a code, and a later serve call for the same code replaces it.
     */
    private val stub = SubscriptionStub()
    private lateinit var server: StubServer
    private val link = "https://${ServiceSubscription.HOST}/code12345"
    private val two = "vless://id@a.example:443#One\nvless://id@b.example:443#Two"

    @Before fun start() { server = stub.install(StubServer()).start() }
    @After fun stop() = server.close()

    private fun names(guid: String) = MmkvManager.decodeServerList(guid).map { MmkvManager.decodeServerConfig(it)!!.remarks }
    /**
     * importUrl is a suspend call, so runBlocking runs it to completion on the test thread.
     */
    private fun import(url: String) = runBlocking { SubscriptionOperations.importUrl(url) }

    @Test
    fun addStoresTheServersSelectsOneAndKeepsUsageAndTitle() {
        // Usage and title go out as response metadata; the title carries a "base64:" prefix and is
        // expected back decoded.
        stub.serve("code12345", two, "upload=1; download=2; total=9; expire=4102444800", "base64:0JzQvtC5")
        // A mirror's link is stored as the primary host's.
        assertEquals(2, import("https://${ServiceSubscription.BACKUP_HOST}/code12345"))
        val (guid, item) = SubscriptionOperations.current()!!
        // The stored URL uses the primary host even though the backup host was given.
        assertEquals(link, item.url)
        assertEquals(listOf("One", "Two"), names(guid))
        assertEquals(MmkvManager.decodeServerList(guid).first(), MmkvManager.getSelectServer())
        assertEquals(listOf("upload=1; download=2; total=9; expire=4102444800", "Мой"), listOf(item.usageInfo, item.profileTitle))
    }

    @Test
    fun aSecondLinkIsRefusedAndAReplacementThatLoadsNothingKeepsTheOldOne() {
        stub.serve("code12345", two).serve("newcode99", "vless://id@c.example:443#Three")
        SubscriptionOperations.add(link)
        val guid = SubscriptionOperations.current()!!.guid
        // 0 means refused, because add does not replace an existing subscription.
        assertEquals(0, SubscriptionOperations.add("https://${ServiceSubscription.HOST}/newcode99"))
        // An unknown code loads nothing, so the old link and servers stay.
        assertEquals(0, import("https://${ServiceSubscription.HOST}/unknown99"))
        assertEquals(link, MmkvManager.decodeSubscription(guid)!!.url)
        assertEquals(listOf("One", "Two"), names(guid))
        // A link that loads servers replaces the old list in place, under the same guid.
        assertEquals(1, import("https://${ServiceSubscription.HOST}/newcode99"))
        assertEquals(listOf("Three"), names(guid))
    }

    @Test
    fun aWireGuardFileBodyStaysOneServerOfTheSubscriptionAcrossRefreshes() {
        // The body is a WireGuard .conf file rather than share links.
        stub.serve("code12345", "[Interface]\nPrivateKey = k\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = p\nEndpoint = a.example:51820")
        import(link)
        AngConfigManager.updateConfigViaSubAll()
        val guid = SubscriptionOperations.current()!!.guid
        // The subscription's list equals the whole server list, so the refresh left no extra copy
        // behind.
        assertEquals(MmkvManager.decodeAllServerList(), MmkvManager.decodeServerList(guid))
        // The refresh replaced the selected server: the selection follows it.
        assertEquals(MmkvManager.decodeServerList(guid).single(), MmkvManager.getSelectServer())
        assertEquals("a.example", MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!.server)
    }

    @Test
    fun removeClearsServersSelectionAndLteReserves() {
        // A JSON body takes the LTE path: its LTE chain is captured as a reserve on import.
        stub.serve("code12345", """[{"remarks":"Москва LTE","outbounds":[{"tag":"p","protocol":"vless",
            "settings":{"vnext":[{"address":"a.example","port":443}]}}]}]""")
        SubscriptionOperations.add(link)
        // After add, one LTE reserve is stored under the link.
        assertEquals(1, LteStore.state(link).entries.size)
        SubscriptionOperations.remove(SubscriptionOperations.current()!!.guid)
        assertNull(SubscriptionOperations.current())
        assertEquals(emptyList<String>(), MmkvManager.decodeAllServerList())
        assertNull(MmkvManager.getSelectServer())
        // remove also drops the reserves stored under the link.
        assertEquals(0, LteStore.state(link).entries.size)
    }

    @Test
    fun periodicTaskRefreshesAndReportsTheResult() {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted so that the worker's result notification can be posted and
        // read.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stub.serve("code12345", two)
        SubscriptionOperations.add(link)
        // The body changes after add, so the worker's refresh has new content to load.
        stub.serve("code12345", "vless://id@c.example:443#Three")
        val result = runBlocking { TestListenableWorkerBuilder<SubscriptionUpdater.UpdateTask>(app).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf("Three"), names(SubscriptionOperations.current()!!.guid))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The summary carries the counts 1, 1 and 0 for this refresh.
        assertEquals("Обновлено: 1. Серверов: 1. Ошибок: 0.", shadowOf(posted).contentText)
    }
}
