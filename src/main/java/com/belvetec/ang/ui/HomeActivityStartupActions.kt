/*
 * Runs the home screen's startup work. It may first refresh subscriptions, then either starts the
 * VPN automatically or starts a probe. It stops early if the refresh kept the existing connection,
 * or if LTE recovery is active.
 */
package com.belvetec.ang.ui

import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.lte.LteAccess
import com.belvetec.ang.settings.ClientPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.homeActivityStartupActions(
    preferences: ClientPreferences,
    activity: HomeActivity,
    autoConnect: Boolean,
) {
    if (preferences.bool("pro1_refresh_open", true) && MmkvManager.decodeSubscriptions().isNotEmpty()) {
        try {
            val result = activity.model.refreshSubscriptionsOnOpen().await()
            if (result.connectionPreserved) return
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            activity.message(AppText.text(R.string.pro1_text_9099c4f961))
        }
    }
    if (LteAccess.status.value.recovery) return
    // Auto-connect runs only if it is enabled, on-demand is "off", a server is selected, the VPN
    // is not running and nothing is pending. Otherwise probing may run.
    if (autoConnect &&
        preferences.bool("pro1_auto_connect") &&
        preferences.string("pro1_on_demand", "off") == "off" &&
        !MmkvManager.getSelectServer().isNullOrEmpty() &&
        activity.model.isRunning.value != true &&
        activity.pending.not()
    ) {
        activity.toggleVpn()
    } else if (preferences.bool("pro1_ping_open") ||
        (preferences.bool("pro1_refresh_open", true) && preferences.bool("pro1_ping_refresh"))
    ) {
        activity.startProbe(false)
    }
}
