/*
 * Shared helpers for the Robolectric tests. They pick free local ports, store and select a
 * throwaway server, start a stub HTTP server, collect UI broadcasts, and poll for a condition
 * while driving the main looper. selectServer writes to both ClientPreferences and MmkvManager, so
 * its port setting and selection stay in place for the rest of the test.
 */
package com.belvetec.ang

import android.os.Looper
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.util.MessageUtil
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.Serializable
import java.net.ServerSocket
import java.time.Duration

object CoreTestKit {
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Binding port 0 lets the system choose a free port. use closes the socket, so only the number
     * is returned and the port is left unbound.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    /** A selected server whose own port is closed; the local proxy on a free port. */
    fun selectServer(): String {
        ClientPreferences.set("pref_socks_port", "${freePort()}")
        // The returned guid is also made the selected server, so callers get both in one step.
        return MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, remarks = "T", server = "localhost",
            serverPort = "${freePort()}", password = "id")).also(MmkvManager::setSelectServer)
    }

    /**
     * Every request, whatever its path, gets an empty 204 reply. The caller must shut the server
     * down.
     */
    fun web204() = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse(204)
        }
        start()
    }

    /**
     * The receiver appends each (what, content) pair as it arrives, so the returned list keeps
     * growing after this call returns.
     */
    fun uiMessages() = mutableListOf<Pair<Int, Serializable?>>().also { list ->
        MessageUtil.register(app, MessageUtil.ACTION_UI) { what, content -> list += what to content }
    }

    /** The host's clock keeps pace with real time while waiting. */
    fun await(condition: () -> Boolean) {
        // The 10-second deadline is wall-clock time. Each round advances the main looper by 50 ms
        // and then really sleeps 50 ms, so there are about 100 rounds at most.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            Thread.sleep(50)
        }
        // One last check after the deadline turns a still-false condition into an assertion
        // failure instead of a quiet return.
        assertTrue(condition())
    }
}
