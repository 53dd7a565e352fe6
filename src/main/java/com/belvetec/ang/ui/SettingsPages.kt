/*
 * Holds the page scaffold and the row helpers the settings screens share. showPage fills a column
 * through the caller's lambda, wraps it in a scrolling backdrop capped at 760dp and installs it
 * with the toolbar. card, note and choiceRow add their views to columns inside that lambda.
 */
package com.belvetec.ang.ui

import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.belvetec.ang.R
import com.belvetec.ang.settings.ClientPreferences

/**
 * The screens opened from settings draw their cards on the backdrop the settings sections use, so
 * they look like one app. Screens that change what they show call this again to re-render.
 */
internal fun BaseActivity.showPage(title: String, build: Pro1Ui.(LinearLayout) -> Unit) {
    val ui = Pro1Ui(this)
    val content = ui.column(20)
    // Each call makes a new Pro1Ui and replaces the whole view tree, so a re-render picks up the
    // current preferences and theme colours, and the new ScrollView starts at the top.
    ui.build(content)
    val scroll = ScrollView(this).apply {
        background = ui.backdrop()
        isFillViewport = true
        addView(ui.bounded(content, 760))
    }
    setContentViewWithToolbar(scroll, title = title)
    findViewById<Toolbar>(R.id.toolbar)?.let {
        it.setBackgroundColor(Pro1Ui.surface)
        it.setTitleTextColor(Pro1Ui.ink)
    }
}

/** A titled card added to parent; its rows go into the column returned. */
internal fun Pro1Ui.card(parent: LinearLayout, title: String): LinearLayout {
    gap(parent, 16)
    parent.addView(text(title, 14f, Pro1Ui.ink, true))
    gap(parent, 8)
    return column(6).apply { background = shape() }.also { parent.addView(it, LinearLayout.LayoutParams(-1, -2)) }
}

internal fun Pro1Ui.note(card: LinearLayout, value: String) =
    card.addView(text(value, 12f, Pro1Ui.muted).apply { setPadding(dp(14), dp(10), dp(14), dp(12)) })

/** A row showing the stored choice of key; picking another stores it, then onChanged runs. */
internal fun BaseActivity.choiceRow(
    ui: Pro1Ui,
    card: LinearLayout,
    title: String,
    key: String,
    default: String,
    values: List<Pair<String, String>>,
    onChanged: () -> Unit,
) {
    // If the stored value matches no entry, index is -1, so the row shows no value and the dialog
    // opens with nothing checked.
    val index = values.indexOfFirst { it.first == ClientPreferences.string(key, default) }
    card.addView(ui.settingRow(title, value = values.getOrNull(index)?.second.orEmpty()) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(values.map { it.second }.toTypedArray(), index) { dialog, selected ->
                ClientPreferences.set(key, values[selected].first)
                dialog.dismiss()
                // The value is stored and the dialog dismissed before onChanged runs, so a
                // re-render it triggers reads the new value.
                onChanged()
            }
            .setNegativeButton(getString(R.string.pro1_settings_001), null)
            .show()
    }, LinearLayout.LayoutParams(-1, -2))
}
