/*
 * Tests the diagnostics pipeline. Events recorded through Diagnostics or a ReportStore are
 * filtered by a ReportSchema loaded from the app's assets, and they are counted into pending
 * reports only while the auto-report preference is on. ReportWorker uploads them to a stub report
 * service, and DiagnosticsActivity lists and clears them. The tests poll with waitFor rather than
 * reading results at once, because recorded events and screen updates are checked only after they
 * show up.
 */
package com.belvetec.ang.diagnostics

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.ui.DiagnosticsActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReportStub
import stubs.StubServer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Parses the bundled diagnostic-schema.json asset on each call, so every test builds its own
     * schema.
     */
    private fun schema() = ReportSchema(JsonParser.parseReader(app.assets.open("diagnostic-schema.json").reader()).asJsonObject)

    // Diagnostics keeps one store per process; each test gets its own, as each app start does.
    @Before
    fun freshStore() = Diagnostics::class.java.getDeclaredField("cached").run { isAccessible = true; set(null, null) }

    /**
     * Polls 250 times, 20 ms apart, for about five seconds, and fails with "timed out" if the
     * check never passes.
     */
    private fun waitFor(check: () -> Boolean) {
        repeat(250) { if (check()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test
    fun failedConnectAndProbeReachTheReportService() {
        ClientPreferences.set(ReportStore.AUTO_REPORTS, true)
        // The host has mixed case and a trailing dot, yet the serverKey asserted below uses
        // "srv.example", so the key is built from a normalized host.
        val guid = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, server = "Srv.Example.", serverPort = "443"))
        Diagnostics.connection(app, "connect-failed", "TIMEOUT")
        // A profile field is passed in the event. The uploaded metric must carry a contextKey from
        // probeContext and no profile.
        Diagnostics.record(app, "checker", "probe", null, mapOf("ok" to true, "latency" to 87L, "profile" to "0123456789abcdef"),
            Diagnostics.probeContext(guid))
        val store = Diagnostics.store(app)
        // Two stored events plus one pending report show that both record calls have finished
        // before the upload runs.
        waitFor { store.events().size == 2 && store.counts().first == 1 }
        val stub = ReportStub()
        // The stub answers requests addressed to service.example, and use closes it after the
        // worker run.
        StubServer().route("service.example", handler = stub::handle).start().use {
            assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<ReportWorker>(app).build().doWork())
        }
        // After a successful upload, both numbers returned by counts() are zero.
        assertEquals(0 to 0, store.counts())
        val report = stub.reports.single()
        assertEquals(report["id"].asString, store.lastAccepted())
        assertEquals("1.0.23", report["appVersion"].asString)
        assertTrue(report["events"].asJsonArray.any { it.asJsonObject["stage"].asString == "connect-failed" })
        // Metrics may arrive in several bodies, and the probe event must appear exactly once
        // across all of them.
        val metric = stub.metrics.flatMap { it["events"].asJsonArray }.single { it.asJsonObject["stage"].asString == "probe" }.asJsonObject
        assertEquals(ReportSchema.serverKey("vless", "srv.example", 443, "", ""), metric["serverKey"].asString)
        assertEquals("server", metric["scope"].asString)
        assertTrue(metric.has("contextKey") && !metric.has("profile"))
    }

    @Test
    fun schemaDropsUnknownAndOutOfRangeFields() {
        // The second argument becomes the event's time. Only component, code and session survive;
        // the stage value, the negative latency, the too-large elapsed, the host, the non-boolean
        // ok and the profile are all dropped.
        val event = schema().clean(mapOf("component" to "vpn", "stage" to "rebooted", "code" to "TIMEOUT", "latency" to -1L,
            "elapsed" to 2e13, "session" to 3, "host" to "10.0.0.1", "ok" to "yes", "profile" to "PROFILE"), 5)
        assertEquals(JsonParser.parseString("""{"time":5,"component":"vpn","code":"TIMEOUT","session":3.0}"""), event)
    }

    @Test
    fun autoReportsNeedTheSwitchAndKeepTheirLimits() {
        // The store works in a fresh temporary directory, so no events or reports carry over from
        // earlier tests.
        val store = ReportStore(Files.createTempDirectory("reports").toFile(), schema(), "1.0.23", "x64", "15")
        val failed = mapOf("component" to "vpn", "stage" to "connect-failed")
        // With AUTO_REPORTS unset, a failed connect is recorded as an event but starts no report.
        store.record(failed, emptyMap())
        assertEquals(0, store.counts().first)
        ClientPreferences.set(ReportStore.AUTO_REPORTS, true)
        store.record(failed, emptyMap())
        // Two failures with the switch on still give only one pending report.
        store.record(failed, emptyMap())
        assertEquals(1, store.counts().first)
        // After seven report calls, another one returns null, while all three recorded events stay
        // stored.
        repeat(7) { store.report() }
        assertNull(store.report())
        assertEquals(3, store.events().size)
    }

    @Test
    fun journalScreenListsEventsAndClearsThem() {
        Diagnostics.store(app).record(mapOf("component" to "vpn", "stage" to "connect-failed", "code" to "TIMEOUT"), emptyMap())
        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        // Walks the view tree depth-first and collects every TextView, so shown can search all
        // text in the window.
        fun views(view: View): List<TextView> = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }
            ?: listOfNotNull(view as? TextView)
        fun shown(text: String) = views(activity.window.decorView).firstOrNull { text in it.text }
        fun waitShown(text: String): TextView {
            // Each poll drains the main looper first, so UI updates posted to it land before the
            // search.
            waitFor { shadowOf(Looper.getMainLooper()).idle(); shown(text) != null }
            return shown(text)!!
        }
        // A journal row joins component, stage and code with " · ".
        waitShown("vpn · connect-failed · TIMEOUT")
        waitShown(AppText.text(R.string.pro1_text_932bb04ff3)).performClick()
        // After the click, the test waits for a second resource text to appear, then checks that
        // the store holds no events.
        waitShown(AppText.text(R.string.pro1_text_18768999e8))
        assertTrue(Diagnostics.store(app).events().isEmpty())
    }
}
