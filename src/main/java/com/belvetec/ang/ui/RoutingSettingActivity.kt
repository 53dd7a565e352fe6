/*
 * Lets the user edit the routing rules as text, one rule per line, and saves them under
 * ROUTING_RULES only when every line passes a format check. A successful save closes the activity;
 * a bad line keeps it open and marks the field with that line.
 */
package com.belvetec.ang.ui

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreConfigManager
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.settings.ClientPreferences

/** Edits the routing rules CoreConfigManager puts in the config while routing is on. */
class RoutingSettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPage(AppText.text(R.string.pro1_text_83ac19a751)) { content ->
            val card = card(content, AppText.text(R.string.pro1_text_6489e3b699))
            note(card, getString(R.string.pro1_routing_format))
            val input = input("direct:geosite:category-ru").apply {
                setText(ClientPreferences.string(CoreConfigManager.ROUTING_RULES))
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                typeface = Typeface.MONOSPACE
                minLines = 6
            }
            card.addView(input, LinearLayout.LayoutParams(-1, -2))
            gap(content, 12)
            content.addView(button(getString(R.string.pro1_settings_002), true) {
                // Lines are trimmed and blank ones dropped before checking, and the saved text is
                // this cleaned list, not the raw input.
                val rules = input.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // The core would drop a malformed line silently, so it is shown here instead.
                val bad = rules.firstOrNull { it.substringBefore(':') !in setOf("proxy", "direct", "block") || it.substringAfter(':', "").isBlank() }
                if (bad != null) {
                    // Only the first bad line is reported.
                    input.error = "${getString(R.string.pro1_settings_004)}: $bad"
                } else {
                    ClientPreferences.set(CoreConfigManager.ROUTING_RULES, rules.joinToString("\n"))
                    Toast.makeText(this@RoutingSettingActivity, getString(R.string.pro1_routing_saved), Toast.LENGTH_LONG).show()
                    finish()
                }
            })
        }
    }
}
