/*
 * Draws a rounded-corner card: the backdrop artwork is clipped to a rounded rectangle, then a
 * one-density-pixel border is stroked on top. The same radius feeds the clip, the border and the
 * outline, so shadows and clipping follow one shape. Alpha and color filter reach only the
 * artwork, never the border paint.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class Pro1HeroDrawable(context: Context) : Drawable() {
    /**
     * Corner radius in pixels; at density 2 this is 44px.
     */
    private val radius = 22f * context.resources.displayMetrics.density
    private val artwork = Pro1Backdrop(context, Pro1Ui.dark, Pro1Ui.surface)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = context.resources.displayMetrics.density
        color = Pro1Ui.line
    }

    override fun onBoundsChange(bounds: Rect) {
        // draw never sets the artwork's bounds itself, so it relies on this forwarding to keep
        // them equal to this drawable's.
        artwork.bounds = bounds
    }

    override fun draw(canvas: Canvas) {
        val pad = RectF(bounds)
        val clip = Path().apply { addRoundRect(pad, radius, radius, Path.Direction.CW) }
        canvas.save()
        canvas.clipPath(clip)
        artwork.draw(canvas)
        canvas.restore()
        // A stroke is centered on its path, so insetting by half the width keeps it inside the
        // bounds; at density 2 the 2px stroke is inset 1px per side.
        pad.inset(paint.strokeWidth / 2f, paint.strokeWidth / 2f)
        canvas.drawRoundRect(pad, radius, radius, paint)
    }

    override fun setAlpha(alpha: Int) {
        artwork.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        artwork.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, radius)
    }
}
