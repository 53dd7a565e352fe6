/*
 * Restores connection state after a reboot. It starts the VPN only when the boot-connect
 * preference is on. It always re-syncs the on-demand watcher, which decides for itself whether to
 * run.
 */
package com.belvetec.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.settings.ClientPreferences

/** After boot: connects when "pref_is_booted" is on, and brings the on-demand watcher back. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (ClientPreferences.bool("pref_is_booted")) CoreServiceManager.startVService(context)
        OnDemandService.sync(context)
    }
}
