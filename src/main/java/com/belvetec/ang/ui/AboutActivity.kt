/*
 * Shows the brand header, a card with app, core, Android and device details, and a card with the
 * licence text.
 */
package com.belvetec.ang.ui

import android.os.Build
import android.os.Bundle
import com.belvetec.ang.R
import com.belvetec.ang.core.CoreNativeManager
import com.belvetec.ang.i18n.AppText

/** Version, core version and the licences of the open-source parts. */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showPage(getString(R.string.pro1_settings_164)) { content ->
            content.addView(brand())
            val about = card(content, AppText.text(R.string.pro1_text_ed5654970d))
            // The core version is read from the native library at runtime. The device ABIs are
            // joined into one comma-separated line.
            note(about, AppText.text(R.string.pro1_text_bfc04d8bc3, "1.0.23", CoreNativeManager.getLibVersion(), Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL, Build.SUPPORTED_ABIS.joinToString()))
            note(card(content, getString(R.string.pro1_about_licences)), getString(R.string.pro1_about_licences_text))
        }
    }
}
