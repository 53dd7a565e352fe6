/*
 * Runs delay tests on request from the UI and relays each test event back to it. A run request
 * cancels any current run and starts a new RealPingWorkerService. A cancel request stops the
 * current run. The service stops itself once the current run reports its finish.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.dto.RealPingEvent
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.util.MessageUtil

/** Runs server delay tests for the UI (sendMsg2TestService) and sends each event back as message 80. */
class ProbeTestService : Service() {
    private var worker: RealPingWorkerService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    // The core reads its environment (geo files, GC settings) once: tests may run before any connection.
    override fun onCreate() {
        super.onCreate()
        CoreNativeManager.initCoreEnv(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without a TestServiceMessage, including a null intent, matches no branch and
        // is ignored.
        val message = intent?.getSerializableExtra(MessageUtil.CONTENT) as? TestServiceMessage
        when (message?.key) {
            MessageUtil.MSG_TEST_RUN -> {
                // A new request replaces a run still in progress; the replaced run's late events
                // (its "cancelled" finish) would otherwise end the new run's progress.
                worker?.cancel()
                lateinit var run: RealPingWorkerService
                run = RealPingWorkerService(this, message.guids) { event ->
                    if (worker !== run) return@RealPingWorkerService
                    MessageUtil.sendMsg2UI(this, MessageUtil.MSG_PROBE_EVENT, event)
                    if (event is RealPingEvent.Finish) stopSelf()
                }
                worker = run
                run.start()
            }
            MessageUtil.MSG_TEST_CANCEL -> worker?.cancel()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling here stops a run that is still going when the system ends the service.
        worker?.cancel()
        super.onDestroy()
    }
}
