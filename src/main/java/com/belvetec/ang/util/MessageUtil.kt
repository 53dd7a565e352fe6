package com.belvetec.ang.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.service.ProbeTestService
import java.io.Serializable

/**
 * Messages between the UI and the services, as broadcasts kept inside the app: the code in
 * [KEY], the payload in [CONTENT]. The test service gets its messages through startService.
 */
object MessageUtil {
    const val ACTION_UI = "com.belvetec.ang.action.UI"
    const val ACTION_SERVICE = "com.belvetec.ang.action.SERVICE"
    const val KEY = "key"
    const val CONTENT = "content"

    // UI -> service
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_RESTART = 5
    const val MSG_CHECK_NOW = 63

    // service -> UI
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_LTE_EXPIRED = 32
    const val MSG_STATE_START_FAILURE = 33
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_SNAPSHOT = 62
    const val MSG_PROBE_EVENT = 80

    // UI -> test service (TestServiceMessage.key)
    const val MSG_TEST_CANCEL = 71
    const val MSG_TEST_RUN = 72

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_UI, what, content)

    fun sendMsg2Service(ctx: Context, what: Int, content: Serializable) = send(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2TestService(ctx: Context, msg: TestServiceMessage) {
        ctx.startService(Intent(ctx, ProbeTestService::class.java).putExtra(CONTENT, msg))
    }

    /** Registers [receiver] for one side's messages; it gets the code and the payload. */
    fun register(ctx: Context, action: String, receiver: (Int, Serializable?) -> Unit): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) =
                receiver(intent.getIntExtra(KEY, 0), intent.getSerializableExtra(CONTENT))
        }.also { ContextCompat.registerReceiver(ctx, it, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED) }

    private fun send(ctx: Context, action: String, what: Int, content: Serializable) {
        ctx.sendBroadcast(Intent(action).setPackage(ctx.packageName).putExtra(KEY, what).putExtra(CONTENT, content))
    }
}
