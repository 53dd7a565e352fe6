/*
 * Posts the ongoing notifications that keep the VPN and on-demand services in the foreground, and
 * refreshes the VPN one with traffic rates. foreground must run first for VPN_ID, because it
 * stores the service and title that showTraffic reuses; cancelVpn forgets them, and later traffic
 * updates are then dropped.
 */
package com.belvetec.ang.handler

import android.app.NotificationChannel
import android.app.Service
import android.content.Context
import android.text.format.Formatter
import androidx.core.app.NotificationCompat
import com.belvetec.ang.R
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.telemetry.TrafficFrame
import android.app.NotificationManager as SystemNotifications

/** The foreground notifications of the VPN and on-demand services. */
object NotificationManager {
    /**
     * Both services share this low-importance channel.
     */
    private const val CHANNEL = "pro1vpn_service"
    /**
     * The ids are also the startForeground ids; showTraffic reposts under VPN_ID to replace the
     * VPN notification in place.
     */
    const val VPN_ID = 1
    const val ON_DEMAND_ID = 2
    /**
     * Set between foreground(VPN_ID) and cancelVpn; showTraffic does nothing while it is null.
     */
    private var vpn: Service? = null
    /**
     * Kept so traffic updates show the same title.
     */
    private var title = ""

    fun foreground(service: Service, id: Int, title: String, text: String = "") {
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as SystemNotifications).createNotificationChannel(
            NotificationChannel(CHANNEL, service.getString(R.string.pro1_core_channel), SystemNotifications.IMPORTANCE_LOW)
        )
        // Only the VPN service is remembered; the on-demand notification is posted once and never
        // updated.
        if (id == VPN_ID) {
            vpn = service
            this.title = title
        }
        service.startForeground(id, build(service, title, text))
    }

    /** Puts the proxy traffic rates of the last poll on the VPN notification. */
    fun showTraffic(frame: TrafficFrame, intervalMs: Long) {
        val service = vpn ?: return
        // Rates are shown only with the speed setting on, and a non-positive interval is skipped
        // because the division below would fail or go negative.
        if (!ClientPreferences.bool("pref_speed_enabled", true) || intervalMs <= 0L) return
        // Bytes per poll scaled to bytes per second: 500000 bytes up over 2000 ms gives 250000,
        // formatted as a short file size.
        val text = service.getString(
            R.string.pro1_core_traffic,
            Formatter.formatShortFileSize(service, frame.up * 1000 / intervalMs),
            Formatter.formatShortFileSize(service, frame.down * 1000 / intervalMs),
        )
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as SystemNotifications).notify(VPN_ID, build(service, title, text))
    }

    /**
     * Leaves the notification as it is; it only stops later showTraffic calls from posting.
     */
    fun cancelVpn() {
        vpn = null
    }

    /**
     * Ongoing and alerting once, so each traffic update replaces the notification silently.
     */
    private fun build(service: Service, title: String, text: String) = NotificationCompat.Builder(service, CHANNEL)
        .setSmallIcon(R.drawable.ic_pro1_notification)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        // "pro1_lock_status": whether the status shows on the lock screen at all.
        .setVisibility(if (ClientPreferences.bool("pro1_lock_status")) NotificationCompat.VISIBILITY_PUBLIC else NotificationCompat.VISIBILITY_SECRET)
        .build()
}
