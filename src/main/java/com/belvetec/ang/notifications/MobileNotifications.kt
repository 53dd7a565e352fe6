/*
 * Posts inbox messages as Android notifications and removes them again. show checks the permission
 * and the app-level switch, picks a channel by category and creates it, then skips the post if
 * that channel is silenced. Otherwise it posts under a per-message tag. clear cancels by the same
 * tag and the shared id, so both calls must get the same account string for a message. show
 * returns whether anything was actually posted, so the caller can keep unposted messages for a
 * later try.
 */
package com.belvetec.ang.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belvetec.ang.R

object MobileNotifications {
    // Every inbox notification shares this id; the tag (account and message id) tells them apart,
    // so a message id beyond Int range cannot collide and clear finds exactly what show posted.
    private const val ID = 742

    /**
     * For example, account "a" with message id 17 gives "inbox:a:17".
     */
    private fun tag(account: String, message: MobileMessage) = "inbox:$account:${message.id}"

    // "system" and "subscription" messages are both service notices for the user.
    private fun channel(message: MobileMessage): Pair<String, Int> = when (message.category) {
        "news" -> "pro1_inbox_news" to R.string.pro1_inbox_news
        "promo" -> "pro1_inbox_promo" to R.string.pro1_inbox_promo
        else -> "pro1_inbox_service" to R.string.pro1_inbox_service
    }

    /**
     * True on Android below 13, which has no runtime notification permission, or when that
     * permission is granted. In both cases the user must also not have turned the app's
     * notifications off.
     */
    fun allowed(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun show(context: Context, account: String, message: MobileMessage): Boolean {
        if (!allowed(context)) return false
        val manager = context.getSystemService(NotificationManager::class.java)
        // Any category other than "news" or "promo", including an unknown one, goes to the service
        // channel.
        val (channel, name) = channel(message)
        // Creating an existing channel again only refreshes its name and keeps the user's
        // importance choice, so it is safe to run this on every post.
        manager.createNotificationChannel(NotificationChannel(channel, context.getString(name), NotificationManager.IMPORTANCE_DEFAULT))
        // A category channel the user silenced in Android settings does not count as posted, so
        // the message stays eligible once the channel is on again.
        if (manager.getNotificationChannel(channel)?.importance == NotificationManager.IMPORTANCE_NONE) return false
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(Intent.ACTION_VIEW, Uri.parse(message.actionUrl)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // createdAt is in seconds and setWhen takes milliseconds, hence the factor 1000.
        // Auto-cancel removes the notification once it is tapped.
        manager.notify(tag(account, message), ID, NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_pro1_notification)
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
            .setWhen(message.createdAt * 1000)
            .setShowWhen(true)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build())
        return true
    }

    fun clear(context: Context, account: String, messages: List<MobileMessage>) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Cancelling a tag that was never posted does nothing, so the whole list can be passed,
        // shown or not.
        messages.forEach { manager.cancel(tag(account, it), ID) }
    }
}
