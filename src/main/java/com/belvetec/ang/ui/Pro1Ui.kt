/*
 * Supplies the views, drawables and theme colours that the screens in this package are built from.
 * The companion reads the stored theme on every property access and maps it to a light, night or
 * green palette through pick, so existing views keep their colours until they are created again.
 * An instance holds only a context, used for density conversion and for creating views. The
 * helpers build on each other: buttons and setting rows are drawn with shape, and rows and columns
 * come from row and column.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.settings.ClientPreferences

/**
 * Builds the app's screens in code. The colours are read from pro1_theme at every use, so a screen
 * picks up a changed theme when it is recreated.
 */
class Pro1Ui(private val context: Context) {
    companion object {
        private val theme get() = ClientPreferences.string(ClientPreferences.THEME, "auto")
        val greenTheme get() = theme == "green"
        val dark: Boolean
            get() = when (theme) {
                "light" -> false
                "dark", "green" -> true
                // "auto": the application's configuration, which the per-activity night mode
                // never forces, so it keeps the system's choice.
                else -> runCatching {
                    // Any exception while reading the configuration counts as light.
                    AngApplication.application.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                }.getOrDefault(false)
            }

        /**
         * Green is tested first; the green theme also reports dark, so testing dark first would
         * never reach the green value.
         */
        private fun pick(light: Long, night: Long, green: Long) =
            (if (greenTheme) green else if (dark) night else light).toInt()

        internal val page get() = pick(0xFFF5F2FC, 0xFF14111C, 0xFF08140D)
        val surface get() = pick(0xFFFFFFFF, 0xFF1F1B2A, 0xFF10231A)
        val ink get() = pick(0xFF242333, 0xFFEFEDF7, 0xFFE9F3E4)
        val muted get() = pick(0xFF6B6680, 0xFFA9A3BC, 0xFF9CB5A3)
        val line get() = pick(0xFFE3DCF2, 0xFF342D47, 0xFF21402E)
        // The accent: lime in the green theme.
        val purple get() = pick(0xFF7252DC, 0xFFA88BE9, 0xFFB6D84C)
        val lavender get() = pick(0xFFEEE8FB, 0xFF2C2442, 0xFF1F3519)
        val green get() = pick(0xFF1E9456, 0xFF4CC38A, 0xFF4FCB86)
        // Text on the accent: the light accent is dark enough for white, the night ones are not.
        val onAccent get() = pick(0xFFFFFFFF, 0xFF14111C, 0xFF08140D)

        /**
         * Maps the stored theme to AppCompat's night mode, with green counting as night; any other
         * value follows the system.
         */
        fun nightMode() = when (theme) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark", "green" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.625 is 36.75 + 0.5 = 37.25, which becomes 37
     * px.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density + 0.5f).toInt()

    fun column(padding: Int = 0) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        dp(padding).let { setPadding(it, it, it, it) }
    }

    fun row() = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun text(text: String, size: Float, color: Int = ink, bold: Boolean = false) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    // Square, so the same gap works in rows and columns.
    fun gap(parent: ViewGroup, dp: Int) = parent.addView(Space(context), LinearLayout.LayoutParams(dp(dp), dp(dp)))

    /**
     * A null stroke leaves the shape without an outline; otherwise the outline is always 1dp
     * thick.
     */
    fun shape(color: Int = surface, radius: Int = 20, stroke: Int? = line) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        stroke?.let { setStroke(dp(1), it) }
    }

    fun button(text: String, primary: Boolean = false, onClick: () -> Unit): Button = Button(context).apply {
        this.text = text
        isAllCaps = false
        textSize = 15f
        minHeight = dp(48)
        // Removing the state animator drops the default elevation change, so only the flat
        // drawables below show the button's state.
        stateListAnimator = null
        setTextColor(if (primary) onAccent else ink)
        val fill = if (primary) purple else surface
        // StateListDrawable uses the first entry that matches, so the empty default must come
        // last; a button that is both focused and pressed shows the focus outline.
        background = StateListDrawable().apply {
            // D-pad focus gets a thicker outline that stands out from the fill.
            addState(intArrayOf(android.R.attr.state_focused), shape(fill, 14, null).apply { setStroke(dp(2), if (primary) ink else purple) })
            addState(intArrayOf(android.R.attr.state_pressed), shape(lavender, 14, purple))
            addState(intArrayOf(), shape(fill, 14, if (primary) null else line))
        }
        setOnClickListener { onClick() }
    }

    /**
     * mutate gives this drawable its own state, so the tint does not spread to other uses of the
     * same resource; a missing resource makes requireNotNull throw.
     */
    fun icon(res: Int, size: Int = 24): Drawable = requireNotNull(ContextCompat.getDrawable(context, res)).mutate().apply {
        setTint(ink)
        setBounds(0, 0, dp(size), dp(size))
    }

    fun brand(): View = row().apply {
        contentDescription = "PRO1VPN"
        addView(ImageView(context).apply { setImageResource(R.drawable.ic_pro1_mark) }, LinearLayout.LayoutParams(dp(34), dp(34)))
        addView(text("PRO1VPN", 20f, ink, true).apply { setPadding(dp(10), 0, 0, 0) })
    }

    fun backdrop(): Drawable = Pro1Backdrop(context, dark, page)

    /**
     * Centres child and caps its width, so wide screens (tablets, TV) don't stretch the cards.
     */
    fun bounded(child: View, maxWidthDp: Int): View = object : FrameLayout(context) {
        // The cap is applied on every measure pass, before the child is measured: with 760dp at
        // density 2, a 1920 px width gives the child 1520 px, centred, while a 1080 px phone lets
        // it fill the width.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val cap = dp(maxWidthDp)
            child.layoutParams.width = if (MeasureSpec.getSize(widthMeasureSpec) > cap) cap else LayoutParams.MATCH_PARENT
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }.apply { addView(child, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL)) }

    fun hero(): Drawable = Pro1HeroDrawable(context)

    // Running is always a deep green, since the caller then writes white on it.
    fun accentBackground(running: Boolean): Drawable = shape(if (running) 0xFF1B8A50.toInt() else purple, 14, null)

    fun input(hint: String) = EditText(context).apply {
        this.hint = hint
        textSize = 15f
        setTextColor(ink)
        setHintTextColor(muted)
    }

    /**
     * Every setting row is made focusable with the focus outline, on TV and touch devices alike; a
     * given value sits at the end in the accent colour.
     */
    fun settingRow(title: String, description: String = "", value: String = "", onClick: () -> Unit): View = row().apply {
        minimumHeight = dp(56)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        val texts = column()
        texts.addView(text(title, 15f))
        if (description.isNotEmpty()) texts.addView(text(description, 12f, muted))
        addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        if (value.isNotEmpty()) addView(text(value, 13f, purple).apply { setPadding(dp(12), 0, 0, 0) })
        // The white rounded shape is only the ripple's mask, clipping the press highlight to the
        // corners, and the row itself has no fill; the ripple colour is fixed rather than taken
        // from the theme.
        background = RippleDrawable(ColorStateList.valueOf(0x227252DC), null, shape(Color.WHITE, 14, null))
        isClickable = true
        setOnClickListener { onClick() }
        tvFocus(this)
    }

    fun tvFocus(view: View) {
        view.isFocusable = true
        // Only the focused state has an entry, so the foreground is empty otherwise; when focused,
        // the 3dp outline is drawn over the view's own content.
        view.foreground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(Color.TRANSPARENT, 14, null).apply { setStroke(dp(3), purple) })
        }
    }
}
