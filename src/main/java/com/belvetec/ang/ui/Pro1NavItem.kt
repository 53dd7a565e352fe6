/*
 * Builds one navigation entry: an icon beside its label in a sidebar, or above it in a bottom bar.
 * Tapping runs the given action, and setActive recolors the icon and label and rebuilds both
 * backgrounds for the selected or idle state. Both children are hidden from accessibility, so the
 * item speaks its title once and reports itself as a selectable button.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.LinearLayout

internal class Pro1NavItem(
    context: Context,
    title: String,
    resource: Int,
    private val sidebar: Boolean,
    action: () -> Unit,
) : LinearLayout(context) {
    private val ui = Pro1Ui(context)
    private val glyph = ImageView(context).apply {
        setImageDrawable(ui.icon(resource, size = 22))
        scaleType = ImageView.ScaleType.CENTER
        // Hidden so that screen readers announce only the item's own contentDescription.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val label =
        ui.text(title, if (sidebar) 15f else 12f).apply {
            gravity = Gravity.CENTER
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

    init {
        orientation = if (sidebar) HORIZONTAL else VERTICAL
        gravity = Gravity.CENTER
        minimumHeight = ui.dp(if (sidebar) 52 else 60)
        setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
        isClickable = true
        isFocusable = true
        contentDescription = title
        // Without a state list animator and with zero elevation, pressing adds no lift or shadow;
        // the ripple is the only feedback.
        stateListAnimator = null
        elevation = 0f
        addView(glyph, LayoutParams(ui.dp(52), ui.dp(30)))
        addView(
            this.label,
            if (sidebar) {
                // Weight 1 with zero width lets the label take all width left after the 52dp
                // glyph.
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            } else {
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ui.dp(3) }
            },
        )
        setOnClickListener { action() }
        // Called here so a new item starts with the idle colors and a background, since only
        // setActive builds them.
        setActive(false)
    }

    fun setActive(active: Boolean) {
        isSelected = active
        val color = if (active) Pro1Ui.purple else Pro1Ui.muted
        glyph.imageTintList = ColorStateList.valueOf(color)
        label.setTextColor(color)
        // The rounded pill behind the icon appears only while active.
        glyph.background = ui.shape(if (active) Pro1Ui.lavender else Color.TRANSPARENT, 15, null)
        // In the bottom bar the ripple's content stays transparent even when active, so there the
        // pill alone marks selection; in the sidebar the whole row turns lavender.
        background =
            RippleDrawable(
                ColorStateList.valueOf(0x227252DC),
                ui.shape(if (sidebar && active) Pro1Ui.lavender else Color.TRANSPARENT, 16, null),
                null,
            )
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reported as a Button, with the selected state copied from setActive, so screen readers
        // announce the role and whether it is current.
        info.className = "android.widget.Button"
        info.isSelected = isSelected
    }
}
