/*
 * Shows the connection-mode choice, plus three rows that each open ClientSettingsActivity at a
 * given section.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import com.belvetec.ang.R

/**
 * The advanced settings. Of the keys the app reads, only the connection mode ("pref_mode", read by
 * SettingsManager.isVpnMode) has no row in ClientSettingsActivity; the ports, DNS and core options
 * this entry also stands for live in its sections, which the rows below open.
 */
class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
    }

    private fun render(): Unit = showPage(getString(R.string.pro1_settings_030)) { content ->
        val mode = card(content, getString(R.string.pro1_settings_009))
        // Stores "VPN" or "Proxy" under pref_mode, with VPN as the default; the page is rebuilt
        // after a pick so the row shows the new label.
        choiceRow(this, mode, getString(R.string.pro1_mode_title), "pref_mode", "VPN", listOf("VPN" to "VPN", "Proxy" to getString(R.string.pro1_mode_proxy))) { render() }
        note(mode, getString(R.string.pro1_mode_note))
        val more = card(content, getString(R.string.pro1_settings_064))
        listOf("proxy" to R.string.pro1_design_proxy, "dns" to R.string.pro1_design_dns, "performance" to R.string.pro1_settings_024).forEach { (section, title) ->
            more.addView(settingRow(getString(title)) {
                // The section name travels as the "section" extra; proxy, dns and performance are
                // the only values this screen sends.
                startActivity(Intent(this@SettingsActivity, ClientSettingsActivity::class.java).putExtra("section", section))
            })
        }
    }
}
