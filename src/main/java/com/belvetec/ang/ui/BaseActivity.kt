/*
 * Gives every screen the same setup. attachBaseContext overrides the configuration with the locale
 * from SettingsManager before any resource is read, and onCreate sets the night mode before the
 * first inflation. setContentViewWithToolbar wraps a screen's view in a shared toolbar layout
 * whose up arrow closes the screen. Subclasses must call super.onCreate before building their
 * views.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ang.R
import com.belvetec.ang.handler.SettingsManager

open class BaseActivity : AppCompatActivity() {
    /**
     * The screen's resources speak pref_language, as AppText does ("auto" is the system's). An
     * override of this activity's own configuration keeps its context (and package manager) the
     * system's.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        val locale = SettingsManager.getLocale()
        applyOverrideConfiguration(Configuration().apply { setLocale(locale); setLayoutDirection(locale) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so the first layout is already inflated in the chosen theme.
        delegate.localNightMode = Pro1Ui.nightMode()
        super.onCreate(savedInstanceState)
    }

    /**
     * Shows view under the screen's own Toolbar. Screens that re-render call this again; the
     * layout and its Toolbar are then replaced as a whole.
     */
    fun setContentViewWithToolbar(view: View, title: CharSequence) {
        setContentView(R.layout.activity_toolbar)
        // The layout was just inflated anew, so the frame is empty and the view fills it alone.
        findViewById<FrameLayout>(R.id.content_frame)!!.addView(view, MATCH_PARENT, MATCH_PARENT)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            this.title = title
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up closes this screen and returns to whatever started it, rather than going to a
        // declared parent.
        finish()
        return true
    }
}
