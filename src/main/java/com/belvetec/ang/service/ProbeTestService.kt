package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.util.MessageUtil

/** Runs server delay tests for the UI (sendMsg2TestService) and sends each event back as message 80. */
class ProbeTestService : Service() {
    private var worker: RealPingWorkerService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val message = intent?.getSerializableExtra(MessageUtil.CONTENT) as? TestServiceMessage
        when (message?.key) {
            MessageUtil.MSG_TEST_RUN -> {
                // A new request replaces a run still in progress.
                worker?.cancel()
                worker = RealPingWorkerService(this, message.guids) { MessageUtil.sendMsg2UI(this, MessageUtil.MSG_PROBE_EVENT, it) }
                    .also { it.start() }
            }
            MessageUtil.MSG_TEST_CANCEL -> {
                worker?.cancel()
                worker = null
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        worker?.cancel()
        super.onDestroy()
    }
}
