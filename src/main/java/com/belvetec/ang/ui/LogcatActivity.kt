/*
 * Shows the lines LogUtil keeps, newest first, with a button that copies them and one that empties
 * the store. Each render rebuilds the whole page through showPage, so clearing just calls render
 * again to draw the empty state.
 */
package com.belvetec.ang.ui

import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.Toast
import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils

/** The app's recent log lines (kept by LogUtil), newest first, to copy into a support request. */
class LogcatActivity : BaseActivity() {
    // Rendered on every return, so lines logged meanwhile show.
    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render(): Unit = showPage(getString(R.string.pro1_settings_029)) { content ->
        val lines = LogUtil.recent()
        // Copy and Clear split the row equally: each has zero width and weight 1, with an 8dp gap
        // between them.
        val actions = row()
        actions.addView(button(getString(R.string.pro1_logcat_copy), true) {
            // Copies in stored order, oldest first, while the card below shows the same lines
            // reversed.
            Utils.setClipboard(this@LogcatActivity, lines.joinToString("\n"))
            Toast.makeText(this@LogcatActivity, getString(R.string.pro1_logcat_copied), Toast.LENGTH_SHORT).show()
        }, LinearLayout.LayoutParams(0, -2, 1f))
        gap(actions, 8)
        actions.addView(button(getString(R.string.pro1_logcat_clear)) {
            LogUtil.clear()
            render()
        }, LinearLayout.LayoutParams(0, -2, 1f))
        content.addView(actions)
        val card = card(content, getString(R.string.pro1_logcat_recent))
        // An empty log shows the placeholder string instead of a blank card.
        val body = lines.asReversed().joinToString("\n").ifEmpty { getString(R.string.pro1_logcat_empty) }
        card.addView(text(body, 11f, Pro1Ui.muted).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(dp(14), dp(10), dp(14), dp(12))
        })
    }
}
