/*
 * Lists every installed app except this one as a checkbox and stores the ticked package names
 * under PER_APP_LIST, next to a mode choice stored under PER_APP_MODE. Changing the mode rebuilds
 * the whole page through showPage, while ticking a box only updates the in-memory set and writes
 * it straight back.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.widget.CheckBox
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.service.CoreVpnService
import com.belvetec.ang.settings.ClientPreferences

/** Chooses the apps that use the VPN or go around it; CoreVpnService reads both keys on start. */
class PerAppProxyActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    private fun render(): Unit = showPage(AppText.text(R.string.pro1_text_4c7586ffd7)) { content ->
        val mode = card(content, getString(R.string.pro1_settings_073))
        note(mode, AppText.text(R.string.pro1_text_02ce802210))
        choiceRow(
            this, mode, getString(R.string.pro1_per_app_mode), CoreVpnService.PER_APP_MODE, "off",
            listOf("off" to getString(R.string.pro1_settings_081), "allow" to getString(R.string.pro1_per_app_allow), "bypass" to getString(R.string.pro1_per_app_bypass)),
        ) { render() }
        // The stored value is package names joined by commas; blank pieces are dropped, so an
        // empty preference gives an empty set rather than one empty name.
        val chosen = ClientPreferences.string(CoreVpnService.PER_APP_LIST).split(',').filter { it.isNotBlank() }.toMutableSet()
        val list = card(content, getString(R.string.pro1_per_app_list))
        // Apps are sorted by lowercased label, so a lowercase name is not pushed after every
        // capitalised one; each box shows the label with the package name below.
        packageManager.getInstalledApplications(0)
            // This app stays off the tunnel whatever the choice, so the core can reach its server.
            .filter { it.packageName != packageName }
            .map { it.loadLabel(packageManager).toString() to it.packageName }
            .sortedBy { it.first.lowercase() }
            .forEach { (label, app) ->
                list.addView(CheckBox(this@PerAppProxyActivity).apply {
                    text = "$label\n$app"
                    setTextColor(Pro1Ui.ink)
                    minHeight = dp(52)
                    isChecked = app in chosen
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) chosen += app else chosen -= app
                        // The whole set is rewritten on every tick, and being a set it never
                        // stores a package twice.
                        ClientPreferences.set(CoreVpnService.PER_APP_LIST, chosen.joinToString(","))
                    }
                })
            }
    }
}
