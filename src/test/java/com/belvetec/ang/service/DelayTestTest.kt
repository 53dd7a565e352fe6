/*
 * Checks delay probes. One part runs ProbeTestService for a single server through the core, using
 * the HTTP method against a local 204 server and against a port with no listener, then the tcp
 * method. The other part runs ParallelProbeBatch with one worker and checks its result, progress,
 * cancel and finish callbacks.
 */
package com.belvetec.ang.service

import android.content.Intent
import com.belvetec.ang.CoreTestKit
import com.belvetec.ang.CoreTestKit.app
import com.belvetec.ang.CoreTestKit.await
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.SpeedtestManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.util.MessageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class DelayTestTest {
    /** The delay the test service reports for guid. */
    private fun test(guid: String): Long {
        // The message list is taken before the service starts, so no event is missed;
        // firstNotNullOf throws if no Result arrived before Finish.
        val messages = CoreTestKit.uiMessages()
        Robolectric.buildService(ProbeTestService::class.java, Intent(app, ProbeTestService::class.java)
            .putExtra(MessageUtil.CONTENT, TestServiceMessage(MessageUtil.MSG_TEST_RUN, listOf(guid)))).create().startCommand(0, 1)
        await { messages.any { it.second is RealPingEvent.Finish } }
        return messages.firstNotNullOf { it.second as? RealPingEvent.Result }.value
    }

    @Test
    fun delayThroughTheCoreAndClosedPorts() = CoreTestKit.web204().use { web ->
        val guid = CoreTestKit.selectServer()
        ClientPreferences.set("pref_delay_test_url", web.url("/generate_204").toString())
        assertTrue(test(guid) > 0)
        // freePort gives a port nothing listens on, so the HTTP probe fails and reports -1.
        ClientPreferences.set("pref_delay_test_url", "http://localhost:${CoreTestKit.freePort()}/")
        assertEquals(-1L, test(guid))
        // tcp: the server's port is closed, the test server's open.
        ClientPreferences.set("pro1_ping_method", "tcp")
        assertEquals(-1L, test(guid))
        // A direct connect to the open web port succeeds, which shows the -1 above comes from the
        // server's closed port.
        assertTrue(SpeedtestManager.socketConnectTime("localhost", web.port, 2000) > 0)
    }

    @Test
    fun batchReportsProgressAndStopsOnCancel() {
        val release = CountDownLatch(1)
        val events = java.util.Collections.synchronizedList(mutableListOf<String>())
        lateinit var batch: ParallelProbeBatch
        // One worker: "a" returns 5 at once, while "b" would return 7 only after release. The
        // progress callback cancels after the first result, so finish(true) arrives while "b" is
        // still blocked.
        batch = ParallelProbeBatch(listOf("a", "b", "c"), 1, { if (it == "a") 5L else 7L.also { release.await() } }, { id, value -> events += "$id=$value" },
            { done, total, success -> events += "$done/$total/$success"; batch.cancel() }, { events += "finish $it" })
        batch.start()
        await { "finish true" in events }
        release.countDown()
        Thread.sleep(200)
        // Even after release and a pause, no result for "b" or "c" and no second progress line
        // appear: after the cancel nothing more is reported.
        assertEquals(listOf("a=5", "1/3/1", "finish true"), events.toList())
    }
}
