/*
 * Shows connection health as a card of text lines and a check button. Each setter stores its value
 * and calls render, which redraws every line from the last snapshot and the running flag and then
 * calls tick. tick alone recomputes only the countdown line, so a caller can refresh it between
 * snapshots without redrawing the rest.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.os.SystemClock
import android.text.format.Formatter
import android.widget.LinearLayout
import android.widget.TextView
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.settings.ClientPreferences
import com.belvetec.ang.telemetry.ConnectionSnapshot

/**
 * Skips equal text, so a view refreshed every second is not laid out again for nothing.
 */
fun TextView.setTextIfChanged(text: CharSequence) {
    if (this.text.toString() != text.toString()) this.text = text
}

/**
 * The live card of the connection: ping through the server and through the core, traffic speed and
 * totals, and the countdown to the next automatic check. Times are on the elapsedRealtime clock,
 * like the snapshot's.
 */
class ConnectionMetricsView(context: Context, tv: Boolean, onCheck: () -> Unit) : LinearLayout(context) {
    private val ui = Pro1Ui(context)
    /**
     * Starts as a default snapshot and is replaced whole by setSnapshot.
     */
    private var snapshot = ConnectionSnapshot()
    private var running = false
    private val latency = ui.text("", if (tv) 34f else 28f, bold = true)
    private val core = ui.text("", 13f, Pro1Ui.muted)
    private val speed = ui.text("", if (tv) 18f else 16f)
    private val totals = ui.text("", 13f, Pro1Ui.muted)
    private val next = ui.text("", 13f, Pro1Ui.muted)
    private val check = ui.button(AppText.text(R.string.pro1_text_77f84dbc0d)) { onCheck() }

    init {
        orientation = VERTICAL
        ui.dp(if (tv) 22 else 18).let { setPadding(it, it, it, it) }
        background = ui.shape(Pro1Ui.surface, 24, null)
        addView(ui.text(AppText.text(R.string.pro1_text_5a358fe2b3), 12f, Pro1Ui.muted, true))
        addView(latency)
        addView(core)
        ui.gap(this, 14)
        addView(ui.text(AppText.text(R.string.pro1_text_f002d12789), 12f, Pro1Ui.muted, true))
        addView(speed)
        addView(totals)
        ui.gap(this, 14)
        addView(next)
        ui.gap(this, 10)
        addView(check, LayoutParams(-1, -2))
        render()
    }

    fun setSnapshot(value: ConnectionSnapshot) {
        snapshot = value
        render()
    }

    fun setRunning(value: Boolean) {
        running = value
        render()
    }

    private fun render() {
        val s = snapshot
        // A time appears only once a check has stored its checkedAt. Before that, with a probe
        // available, a waiting text shows instead; when stopped or without a probe, a dash shows.
        val checked = running && s.pingAvailable && s.checkedAt > 0L
        latency.setTextIfChanged(if (checked) ping(s.latency) else if (running && s.pingAvailable) AppText.text(R.string.pro1_text_601f66618b) else "—")
        // Empty until checked. The core latency is added when it is positive; otherwise a
        // separator and the same text ping shows for a zero delay are added.
        core.setTextIfChanged(
            if (checked) AppText.text(R.string.pro1_text_1693a1892e) + if (s.coreLatency > 0L) AppText.text(R.string.pro1_text_5a04d6010b, s.coreLatency) else " · " + AppText.text(R.string.pro1_text_63c1a28b05) else ""
        )
        // Speed and totals need both a running session and speed data; otherwise speed shows a
        // dash and totals stay empty.
        val traffic = running && s.speedAvailable
        speed.setTextIfChanged(if (traffic) "↑ ${size(s.uploadPerSecond)}/с   ↓ ${size(s.downloadPerSecond)}/с" else "—")
        totals.setTextIfChanged(if (traffic) "Всего: ↑ ${size(s.uploaded)} · ↓ ${size(s.downloaded)}" else "")
        // A check can be asked for only where the session has a health probe and none is running.
        check.isEnabled = running && s.pingAvailable && !s.checking
        tick()
    }

    fun tick() {
        val s = snapshot
        // Rounds the remaining milliseconds up to whole seconds. 1500 ms left gives (1500 + 999) /
        // 1000 = 2, and 1 ms gives 1. An overdue time gives zero or less, which coerceAtLeast
        // shows as 0.
        val left = (s.nextCheckAt - SystemClock.elapsedRealtime() + 999L) / 1_000L
        next.setTextIfChanged(
            when {
                // The order matters: a running check is shown before the automatic flag is
                // consulted.
                !running || !s.pingAvailable -> ""
                s.checking -> AppText.text(R.string.pro1_text_457969b009) + "…"
                !s.automatic -> "Автопроверка выключена"
                else -> "Следующая проверка через ${left.coerceAtLeast(0L)} с"
            }
        )
    }

    companion object {
        // Shown as pro1_ping_display asks: milliseconds, four signal bars, or both.
        internal fun ping(millis: Long): String {
            // Zero or negative means no measured delay, so no bars are drawn.
            if (millis <= 0L) return AppText.text(R.string.pro1_text_63c1a28b05)
            val time = AppText.text(R.string.pro1_text_aa7ac92e9b, millis)
            // The thresholds pick the bars: 200 ms is below 300 but not below 150, so it gets
            // level 3 and "▮▮▮▯".
            val level = when { millis < 150L -> 4; millis < 300L -> 3; millis < 600L -> 2; else -> 1 }
            val bars = "▮".repeat(level) + "▯".repeat(4 - level)
            // Any stored value other than "bars" or "both" shows the time.
            return when (ClientPreferences.string(ClientPreferences.PING_DISPLAY, "time")) {
                "bars" -> bars
                "both" -> "$bars $time"
                else -> time
            }
        }
    }

    private fun size(bytes: Long) = Formatter.formatShortFileSize(context, bytes)
}
