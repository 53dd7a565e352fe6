/*
 * Runs the notification inbox end to end under Robolectric. A StubServer sends both inbox hosts to
 * one InboxStub. A stored subscription link carries the account code. MobileInbox.sync, or
 * MobileNotificationWorker, pulls that account's messages into history and posts them as system
 * notifications. Each test seeds messages by account and category, syncs, then compares the titles
 * in MobileInbox.history(), the titles of posted notifications and the ids the stub saw
 * acknowledged. In up(), the server starts and the notification permission is granted before the
 * first link, so every sync can reach the inbox and post.
 */
package com.belvetec.ang.notifications

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.NotificationsActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.InboxStub
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MobileInboxTest {
    private val app = RuntimeEnvironment.getApplication()
    private val inbox = InboxStub()
    /**
     * Read on every request, so a test can take the primary host down at any point; it then
     * answers 503 while the backup host keeps serving the same InboxStub.
     */
    private var primaryDown = false
    private lateinit var server: StubServer
    private val a = "codeA0001"

    @Before
    fun up() {
        server = StubServer()
            .route("inbox-primary.example") { if (primaryDown) StubServer.response(503) else inbox.handle(it) }
            .route("inbox-backup.example", handler = inbox::handle).start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // link stores the subscription under the one id "sub", so a later link replaces this
        // account's code rather than adding a second subscription.
        link(a)
    }

    @After
    fun down() = server.close()

    private fun link(code: String) = MmkvManager.encodeSubscription("sub", SubscriptionItem(url = "https://sub.vpn-service.example/$code"))
    private fun sync() = runBlocking { MobileInbox.sync(app, force = true) }
    private fun titles() = MobileInbox.history().map { it.title }.sorted()
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.sorted()
    /**
     * Flattens the tree depth-first: the view itself, then each child's subtree in child-index
     * order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun screen() = Robolectric.buildActivity(NotificationsActivity::class.java).create().get().window.decorView
    private fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun workerPostsThreeAcksAllAndScreenListsThem() {
        (1L..4).forEach { inbox.add(a, it, "news", "N$it") }
        val worker = TestListenableWorkerBuilder<MobileNotificationWorker>(app).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // All four messages are acknowledged and the screen lists all four, but only N2 to N4 are
        // posted; posted() sorts titles, so posting order is not checked.
        assertEquals(listOf("N2", "N3", "N4"), posted())
        assertEquals(listOf(1L, 2, 3, 4), inbox.account(a).acks)
        assertTrue(texts(screen()).containsAll(listOf("N1", "N2", "N3", "N4")))
    }

    @Test
    fun categoryOffClearsAndHidesIt() {
        inbox.add(a, 1, "news", "News")
        inbox.add(a, 2, "system", "Service")
        sync()
        val root = screen()
        // No sync runs after the switch is unchecked, so the change alone must remove the News
        // notification and hide News on the screen that is already built.
        views(root).filterIsInstance<SwitchCompat>().first { it.text == "Новости" }.isChecked = false
        assertEquals(listOf("Service"), posted())
        assertTrue("Service" in texts(root) && "News" !in texts(root))
    }

    @Test
    fun revokedPromoDisappears() {
        // promoKeys holds the event keys the stub treats as live; emptying it before the second
        // sync revokes the promo, and both history and notifications lose it.
        inbox.account(a).promoKeys = listOf("promo:spring")
        inbox.add(a, 1, "promo", "Promo", eventKey = "promo:spring")
        inbox.add(a, 2, "news", "News")
        sync()
        assertEquals(listOf("News", "Promo"), posted())
        inbox.account(a).promoKeys = emptyList()
        sync()
        assertEquals(listOf("News"), titles())
        assertEquals(listOf("News"), posted())
    }

    @Test
    fun changedSubscriptionDropsOldAccountsState() {
        inbox.add(a, 1, "news", "For A")
        inbox.add("codeB0002", 1, "news", "For B")
        sync()
        // Same subscription id with a new code; after the resync only account B's message is left,
        // so A's history and notifications are gone.
        link("codeB0002")
        sync()
        assertEquals(listOf("For B"), titles())
        assertEquals(listOf("For B"), posted())
    }

    @Test
    fun primaryFailingFallsBackToBackupButARejectedCodeStops() {
        primaryDown = true
        inbox.add(a, 1, "news", "News")
        sync()
        assertEquals(listOf("News"), titles())
        // The primary host answers 503, yet the message arrives and is acknowledged once, so sync
        // fell back to the backup host.
        assertEquals(listOf(1L), inbox.account(a).acks)
        link("codeUnknown")
        // A code the inbox rejects makes sync throw SecurityException, and history ends empty, so
        // the previous account's messages are dropped as well.
        assertThrows(SecurityException::class.java) { sync() }
        assertEquals(emptyList<String>(), titles())
    }
}
