/*
 * Draws a page background: a rectangle in the surface colour with a radial accent gradient over
 * it. The gradient is rebuilt whenever the bounds change, and both paints are scaled by the alpha
 * last given to setAlpha.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.graphics.ColorUtils

/**
 * A flat fill with one soft accent glow in the top end corner; the glow is stronger on dark fills,
 * where a faint one would vanish.
 */
internal class Pro1Backdrop(context: Context, dark: Boolean, private val surface: Int) : Drawable() {
    private val glow = ColorUtils.setAlphaComponent(Pro1Ui.purple, if (dark) 0x40 else 0x2C)
    /**
     * In right-to-left layouts the glow sits at the top left, which is the end corner there.
     */
    private val rtl = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG)
    private var level = 255

    override fun onBoundsChange(bounds: Rect) {
        val x = (if (rtl) bounds.left else bounds.right).toFloat()
        // The radius is 0.6 of the longer side, so a 1080 by 1920 area gives 1152 px, fading from
        // the glow colour to transparent. It is at least 1 px because RadialGradient rejects a
        // zero radius, which empty bounds would give.
        val r = maxOf(bounds.width(), bounds.height()) * 0.6f
        halo.shader = RadialGradient(x, bounds.top.toFloat(), r.coerceAtLeast(1f), glow, 0, Shader.TileMode.CLAMP)
    }

    override fun draw(canvas: Canvas) {
        // Paint colours carry their own alpha; the drawable's alpha scales both.
        fill.color = surface
        // Setting color resets the paint's alpha, so the alpha is applied afterwards: an opaque
        // surface at level 128 gives 255 * 128 / 255 = 128.
        fill.alpha = Color.alpha(surface) * level / 255
        halo.alpha = level
        canvas.drawRect(bounds, fill)
        canvas.drawRect(bounds, halo)
    }

    override fun setAlpha(alpha: Int) {
        level = alpha
        invalidateSelf()
    }

    override fun getAlpha() = level

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        halo.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
