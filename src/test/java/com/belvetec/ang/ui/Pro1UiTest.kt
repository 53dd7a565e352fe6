/*
 * Checks the palette that Pro1Ui derives from the pro1_theme key and the toolbar layout of
 * BaseActivity. Pro1Ui's values change right after ClientPreferences.set, with no restart, so one
 * test can loop over all the keys. Screen is a minimal BaseActivity subclass, so the layout test
 * sees only what the base class adds.
 */
package com.belvetec.ang.ui

import android.content.res.Configuration
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
import androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.ColorUtils
import com.belvetec.ang.R
import com.belvetec.ang.settings.ClientPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Pro1UiTest {
    /**
     * Puts a single TextView through setContentViewWithToolbar, so the test can see where the body
     * lands and what title the toolbar gets.
     */
    class Screen : BaseActivity() {
        lateinit var body: TextView
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            body = TextView(this)
            setContentViewWithToolbar(body, title = "Экран")
        }
    }

    @Test
    fun themeKeysGiveThePalette() {
        val inks = mutableSetOf<Int>()
        // key, dark, green, night mode
        listOf(
            listOf("light", false, false, MODE_NIGHT_NO),
            listOf("dark", true, false, MODE_NIGHT_YES),
            listOf("green", true, true, MODE_NIGHT_YES),
            listOf("auto", false, false, MODE_NIGHT_FOLLOW_SYSTEM),
        ).forEach { (key, dark, green, mode) ->
            ClientPreferences.set("pro1_theme", key as String)
            // The key is the assertion message, so a failure names the theme that broke.
            assertEquals(key, listOf(dark, green, mode), listOf(Pro1Ui.dark, Pro1Ui.greenTheme, Pro1Ui.nightMode()))
            // Text stays readable on cards and on the accent.
            assertTrue(key, ColorUtils.calculateContrast(Pro1Ui.ink, Pro1Ui.surface) >= 7.0)
            assertTrue(key, ColorUtils.calculateContrast(Pro1Ui.muted, Pro1Ui.surface) >= 4.5)
            assertTrue(key, ColorUtils.calculateContrast(Pro1Ui.onAccent, Pro1Ui.purple) >= 4.5)
            inks += Pro1Ui.ink
        }
        // Four keys give only three distinct inks: with night mode off, "auto" matches one of the
        // other themes.
        assertEquals(3, inks.size)
        ClientPreferences.set("pro1_theme", "dark")
        val violet = Pro1Ui.purple
        ClientPreferences.set("pro1_theme", "green")
        // The green theme changes the accent itself, not only the ink.
        assertNotEquals(violet, Pro1Ui.purple)
        // "auto" follows the system's night mode.
        ClientPreferences.set("pro1_theme", "auto")
        // The night qualifier alone makes "auto" dark.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(Pro1Ui.dark)
    }

    @Test
    fun screenShowsItsViewUnderTheToolbarInTheChosenTheme() {
        ClientPreferences.set("pro1_theme", "dark")
        val screen = Robolectric.buildActivity(Screen::class.java).setup().get()
        val toolbar = screen.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("Экран", toolbar.title)
        // The body is placed directly inside content_frame, under the toolbar.
        assertSame(screen.findViewById<android.view.View>(R.id.content_frame), screen.body.parent)
        val night = screen.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // The dark theme turns the activity's configuration to night mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night)
        // The Up arrow closes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home)
        assertTrue(screen.isFinishing)
    }
}
