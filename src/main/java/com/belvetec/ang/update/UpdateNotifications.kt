/*
 * Posts one "update available" notification for an offered manifest, and clear removes it. show
 * first checks that updates are enabled, that notification permission is granted on Android 13+
 * and that the channel is not muted. It then takes an exclusive file lock in the update directory,
 * so only one caller at a time reads and rewrites the stored last-notified version code.
 * shouldNotify decides from that record, the installed version and the system notification switch.
 */
package com.belvetec.ang.update

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.ui.AppUpdateActivity
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.OverlappingFileLockException

object UpdateNotifications {
    private const val CHANNEL = "pro1vpn_app_updates"
    /**
     * Used as both the notification id and the PendingIntent request code, so clear cancels what
     * show posts and a repost replaces the earlier one.
     */
    private const val ID = 741

    fun clear(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(ID)
    }

    fun show(context: Context, offer: UpdateManifest) {
        if (!AppUpdater.enabled(context)) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return
        val notifications = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications.createNotificationChannel(
                NotificationChannel(CHANNEL, AppText.text(R.string.pro1_text_9cdda8a793), NotificationManager.IMPORTANCE_DEFAULT)
            )
            // Re-creating an existing channel keeps the importance the user chose, so this catches
            // a channel the user has turned off.
            if (notifications.getNotificationChannel(CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) return
        }
        val directory = AppUpdater.directory(context)
        // File lock keeps concurrent callers from posting the same offer twice.
        RandomAccessFile(File(directory, "notification.lock"), "rw").use { lockFile ->
            val lock = try { lockFile.channel.tryLock() } catch (_: OverlappingFileLockException) { null } ?: return
            lock.use {
                val notifiedVersion = File(directory, "notified-version.txt")
                // A missing or unparseable record reads as 0, so any offer newer than the
                // installed version qualifies.
                val notifiedCode = runCatching { notifiedVersion.readText().toLong() }.getOrDefault(0L)
                val permitted = shouldNotify(
                    offer.versionCode,
                    AppUpdater.currentVersion(context),
                    notifiedCode,
                    NotificationManagerCompat.from(context).areNotificationsEnabled(),
                )
                if (!permitted) {
                    return@use
                }
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    ID,
                    Intent(context, AppUpdateActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notification = NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_pro1_notification)
                    .setContentTitle(AppText.text(R.string.pro1_text_25d18d01e1, offer.versionName))
                    .setContentText(AppText.text(R.string.pro1_text_ef8d536a70))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .build()
                notifications.notify(ID, notification)
                val temporary = File(directory, "notified-version.tmp")
                temporary.writeText(offer.versionCode.toString())
                // Rename swaps in the whole record at once; if it fails, check throws after the
                // notification is already shown and the record keeps its old value.
                check(temporary.renameTo(notifiedVersion))
            }
        }
    }

    /**
     * Example: version 12, current 10, lastNotified 12 gives false; lastNotified 11 gives true.
     */
    fun shouldNotify(version: Long, current: Long, lastNotified: Long, allowed: Boolean): Boolean =
        allowed && version > current && version > lastNotified
}
