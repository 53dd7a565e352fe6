/*
 * Shows the inbox history MobileInbox keeps, with one switch per category and a button that forces
 * a sync. Each switch writes its preference and calls render, which takes down posted
 * notifications of disabled categories and rebuilds the list. refresh runs the sync in the
 * activity's coroutine scope and then renders again. The status and list views are created in
 * onCreate before the first render, and the permission is requested only after that.
 */
package com.belvetec.ang.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.notifications.MobileInbox
import com.belvetec.ang.notifications.MobileNotifications
import com.belvetec.ang.settings.ClientPreferences
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

class NotificationsActivity : BaseActivity() {
    /**
     * Set once in onCreate; render and refresh use them, so neither may run before onCreate has
     * assigned list and status.
     */
    private lateinit var ui: Pro1Ui
    private lateinit var status: TextView
    private lateinit var list: LinearLayout

    // From Android 13 nothing is posted until the user allows it; the answer needs no handling
    // because the next sync asks MobileNotifications.allowed again.
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        ui = Pro1Ui(this)
        val root = ui.column(20)
        val categories = ui.column(6).apply { background = ui.shape() }
        listOf(
            MobileInbox.SERVICE to R.string.pro1_inbox_service,
            MobileInbox.NEWS to R.string.pro1_inbox_news,
            MobileInbox.PROMO to R.string.pro1_inbox_promo,
        ).forEach { (key, name) ->
            val switch = SwitchCompat(this).apply {
                text = getString(name)
                textSize = 15f
                minHeight = ui.dp(52)
                setTextColor(Pro1Ui.ink)
                setPadding(ui.dp(14), 0, ui.dp(14), 0)
                isChecked = ClientPreferences.bool(key, true)
                // The listener is attached after isChecked is set, so the initial state neither
                // writes the preference nor renders; a category with no stored choice counts as
                // on.
                setOnCheckedChangeListener { _, on ->
                    ClientPreferences.set(key, on)
                    render()
                }
            }
            if (BuildConfig.IS_TV) ui.tvFocus(switch)
            categories.addView(switch)
        }
        root.addView(categories)
        ui.gap(root, 12)
        status = ui.text("", 13f, Pro1Ui.muted)
        root.addView(status)
        root.addView(ui.button(AppText.text(R.string.pro1_text_c2f668e54f)) { refresh() }, LinearLayout.LayoutParams(-1, -2))
        ui.gap(root, 12)
        list = ui.column()
        root.addView(list)
        setContentViewWithToolbar(
            ScrollView(this).apply { background = ui.backdrop(); addView(ui.bounded(root, 760)); isFillViewport = true },
            title = getString(R.string.pro1_notify_title),
        )
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            it.setBackgroundColor(Pro1Ui.surface)
            it.setTitleTextColor(Pro1Ui.ink)
        }
        render()
        // Asked only on Android 13 and later, and only while posting is still refused, so the
        // prompt does not repeat once allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !MobileNotifications.allowed(this)) {
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun render() {
        val history = MobileInbox.history()
        // A category switched off takes its notifications down at once, not only at the next sync.
        MobileInbox.code()?.let { MobileNotifications.clear(this, MobileInbox.account(it), history.filterNot(MobileInbox::enabled)) }
        // Disabled categories stay in the history and are only left out of what is drawn, so
        // switching one back on shows its messages again.
        val shown = history.filter(MobileInbox::enabled)
        list.removeAllViews()
        // At most one notice is added, the unlinked one taking precedence; cards for any shown
        // messages follow either way.
        when {
            !MobileInbox.linked() -> list.addView(ui.text(getString(R.string.pro1_inbox_unlinked), 14f, Pro1Ui.muted))
            shown.isEmpty() -> list.addView(ui.text(getString(R.string.pro1_inbox_empty), 14f, Pro1Ui.muted))
        }
        shown.forEach { message ->
            val card = ui.column(16).apply {
                background = ui.shape()
                setOnClickListener { open(message.actionUrl) }
            }
            card.addView(ui.text(message.title, 15f, Pro1Ui.ink, true))
            ui.gap(card, 6)
            card.addView(ui.text(message.body, 13f))
            ui.gap(card, 6)
            // createdAt is multiplied by 1000 because Date takes milliseconds, so it is held in
            // seconds; the format follows the device locale.
            card.addView(ui.text(DateFormat.getDateTimeInstance().format(Date(message.createdAt * 1000)), 11f, Pro1Ui.muted))
            if (BuildConfig.IS_TV) ui.tvFocus(card)
            list.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.dp(10) })
        }
    }

    private fun refresh() {
        // Cleared first so a failure message from an earlier try does not stay up after a
        // successful one.
        status.text = ""
        // The coroutine belongs to the activity's lifecycle scope, so it is cancelled if the
        // activity is destroyed mid-sync.
        lifecycleScope.launch {
            // The user asked for it now, so the sync skips its throttle.
            val failed = runCatching { MobileInbox.sync(this@NotificationsActivity, force = true) }.isFailure
            if (failed) status.text = getString(R.string.pro1_inbox_failed)
            // Runs whether or not the sync failed, so the list always shows whatever history is
            // now stored.
            render()
        }
    }

    // actionUrl was already limited to the service's own https hosts when the message was parsed.
    private fun open(url: String) = try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // No installed app handles the link; the status line reports it instead of the activity
        // crashing.
        status.text = AppText.text(R.string.pro1_text_adb57243da)
    }
}
