/*
 * Shows the diagnostics journal and report queue, with a switch that stores the auto-report
 * preference. onCreate builds a static layout and keeps the status, message and events views in
 * fields. Every action, the first load included, goes through store. store runs its work against
 * the Diagnostics store on the IO dispatcher. It then redraws the status line and the event list
 * on the main thread from what that same pass read.
 */
package com.belvetec.ang.ui

import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.diagnostics.Diagnostics
import com.belvetec.ang.diagnostics.ReportStore
import com.belvetec.ang.diagnostics.ReportWorker
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.settings.ClientPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The local diagnostics journal, the upload queue and the auto-report switch. */
class DiagnosticsActivity : BaseActivity() {
    private lateinit var ui: Pro1Ui
    private lateinit var status: TextView
    private lateinit var message: TextView
    private lateinit var events: LinearLayout

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        ui = Pro1Ui(this)
        val root = ui.column(20)
        root.addView(ui.text(AppText.text(R.string.pro1_text_1ab26a0ad9), 10f, Pro1Ui.purple, true))
        ui.gap(root, 8)
        root.addView(ui.text(AppText.text(R.string.pro1_text_461f3a1c3c), 22f, bold = true))
        ui.gap(root, 8)
        root.addView(ui.text(AppText.text(R.string.pro1_text_2beed06a56), 13f, Pro1Ui.muted))
        ui.gap(root, 16)

        val panel = ui.column(16).also { it.background = ui.shape() }
        panel.addView(SwitchCompat(this).apply {
            text = AppText.text(R.string.pro1_text_53a9ff39f0)
            textSize = 15f
            setTextColor(Pro1Ui.ink)
            // ColorStateList takes the first state set that matches. The checked entry must
            // therefore come before the empty set, which matches every state.
            thumbTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Pro1Ui.purple, Pro1Ui.muted))
            trackTintList = ColorStateList.valueOf(Pro1Ui.lavender)
            // Set before the listener, so showing the stored value writes nothing back.
            isChecked = ClientPreferences.bool(ReportStore.AUTO_REPORTS)
            setOnCheckedChangeListener { _, checked -> ClientPreferences.set(ReportStore.AUTO_REPORTS, checked) }
        }, LinearLayout.LayoutParams(-1, -2))
        panel.addView(ui.text(AppText.text(R.string.pro1_text_bbff0532b4), 12f, Pro1Ui.muted))
        ui.gap(panel, 8)
        panel.addView(ui.text(AppText.text(R.string.pro1_text_bf7ee0f63e), 12f, Pro1Ui.muted))
        ui.gap(panel, 14)
        // Placeholder text until the first store pass replaces it.
        status = ui.text(AppText.text(R.string.pro1_text_7d2e3ee9c8), 13f)
        panel.addView(status)
        message = ui.text("", 13f, Pro1Ui.purple)
        panel.addView(message)
        ui.gap(panel, 12)
        panel.addView(ui.button(AppText.text(R.string.pro1_text_63b6fb2c43), true) { send() }, LinearLayout.LayoutParams(-1, -2))
        ui.gap(panel, 8)
        panel.addView(ui.button(AppText.text(R.string.pro1_text_932bb04ff3)) {
            // Returns null so the message line keeps what it showed; the redraw then shows the
            // emptied journal.
            store { it.clear(); null }
        }, LinearLayout.LayoutParams(-1, -2))
        root.addView(panel)

        ui.gap(root, 18)
        root.addView(ui.text(AppText.text(R.string.pro1_text_2355a3badd), 15f, bold = true))
        ui.gap(root, 8)
        events = ui.column(14).also { it.background = ui.shape() }
        root.addView(events)

        setContentViewWithToolbar(ScrollView(this).apply {
            background = ui.backdrop(); isFillViewport = true; addView(ui.bounded(root, 760))
        }, title = AppText.text(R.string.pro1_text_f98dd4202f))
        findViewById<Toolbar?>(R.id.toolbar)?.let {
            it.setBackgroundColor(Pro1Ui.surface)
            it.setTitleTextColor(Pro1Ui.ink)
        }
        // An action that changes nothing, used only to fill the status and journal the first time.
        store { null }
    }

    /**
     * A null id, a returned id and a thrown error each produce their own message text.
     */
    private fun send() = store { store ->
        runCatching { store.report() }.fold({ id ->
            // The screen's request goes out now rather than waiting for the next periodic pass.
            if (id == null) AppText.text(R.string.pro1_text_62632d35c8)
            else AppText.text(R.string.pro1_text_75fc31e4a7, id).also { ReportWorker.kick(this) }
        }, { AppText.text(R.string.pro1_text_02d533c494) })
    }

    /**
     * Runs action on the store off the main thread, shows the note it returns, then the journal
     * and the queue again.
     */
    private fun store(action: (ReportStore) -> String?) = lifecycleScope.launch {
        // Written inside the IO block and read after control returns to the main thread.
        var note: String? = null
        val shown = runCatching {
            withContext(Dispatchers.IO) {
                val store = Diagnostics.store(this@DiagnosticsActivity)
                note = action(store)
                // Read after the action in the same pass, so the screen reflects what the action
                // changed.
                Triple(store.events(), store.counts(), store.lastAccepted())
            }
        }
        // A null note leaves the previous message on screen.
        note?.let { message.text = it }
        // Cleared before either outcome, so a failed read leaves the journal empty under the error
        // status.
        events.removeAllViews()
        // On success, the two values of the counts pair fill the status text. The last-accepted
        // part falls back to a fixed text when it is null.
        shown.onFailure { status.text = AppText.text(R.string.pro1_text_c0142fe87e) }.onSuccess { (list, counts, accepted) ->
            status.text = AppText.text(R.string.pro1_text_d91581abc7, counts.first, counts.second) +
                (accepted?.let { AppText.text(R.string.pro1_text_3956933d00, it) } ?: AppText.text(R.string.pro1_text_f65bd7f947))
            if (list.isEmpty()) events.addView(ui.text(AppText.text(R.string.pro1_text_18768999e8), 13f, Pro1Ui.muted))
            // Locale.ROOT keeps the digits and separators of the fixed pattern the same whatever
            // the language.
            val format = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT)
            // Drawn in the reverse of the order events returns them.
            list.asReversed().forEach { event ->
                val latency = event.get("latency")?.asLong?.let { AppText.text(R.string.pro1_text_aa7ac92e9b, it) }
                // listOfNotNull drops the fields an event lacks, so the joined line has no empty
                // segments.
                val line = listOfNotNull(format.format(Date(event.get("time").asLong)),
                    event.get("component")?.asString, event.get("stage")?.asString, event.get("code")?.asString, latency)
                // Events that carry a code are drawn in purple, the rest in the normal ink colour.
                events.addView(ui.text(line.joinToString(" · "), 13f, if (event.has("code")) Pro1Ui.purple else Pro1Ui.ink))
                ui.gap(events, 6)
            }
        }
    }
}
