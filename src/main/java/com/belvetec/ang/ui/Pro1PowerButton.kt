/*
 * Draws a round power button: an outer disc, an inner ring, a gradient center disc, a power glyph
 * and a status label. The look depends on the theme flags in Pro1Ui, on connected and pending, and
 * on isEnabled. Setting connected or pending does not redraw on its own, so the caller must
 * invalidate afterwards. Everything is drawn with one reused Paint, which is why its shader, alpha
 * and style are reset between shapes.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import com.belvetec.ang.R
import com.belvetec.ang.i18n.AppText
import kotlin.math.min

internal class Pro1PowerButton(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * A plain field; a change shows only after invalidate().
     */
    var connected = false
    var pending = false

    init {
        isClickable = true
        isFocusable = true
        contentDescription = AppText.text(R.string.pro1_text_7eed7135eb)
    }

    override fun getAccessibilityClassName(): CharSequence {
        return Button::class.java.name
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn in a 128x128 design space, centered and scaled to fit the view.
        val scale = min(width, height) / 128f
        canvas.save()
        canvas.translate((width - 128f * scale) / 2f, (height - 128f * scale) / 2f)
        canvas.scale(scale, scale)
        paint.style = Paint.Style.FILL
        paint.color =
            if (Pro1Ui.dark) {
                Pro1Ui.surface
            } else {
                if (connected) 0xFFE1F3E9.toInt() else 0xFFEEE8F8.toInt()
            }
        canvas.drawCircle(64f, 64f, 63f, paint)
        paint.color =
            if (Pro1Ui.dark) {
                Pro1Ui.line
            } else {
                if (connected) 0xFFCFE8DC.toInt() else 0xFFE1D8F5.toInt()
            }
        canvas.drawCircle(64f, 64f, 57f, paint)
        // With a shader set, only this color's alpha is kept; the gradient gives the hue, and a
        // disabled button is dimmed to alpha 150.
        paint.color = if (connected) Pro1Ui.green else Pro1Ui.purple
        if (!isEnabled) {
            paint.alpha = 150
        }
        // A diagonal gradient from the upper left to the lower right. Connected and green-theme
        // states pass two equal colors, so they draw a solid disc.
        paint.shader =
            LinearGradient(
                24f,
                16f,
                104f,
                112f,
                if (connected) {
                    intArrayOf(Pro1Ui.green, Pro1Ui.green)
                } else if (Pro1Ui.greenTheme) {
                    intArrayOf(Pro1Ui.purple, Pro1Ui.purple)
                } else if (Pro1Ui.dark) {
                    intArrayOf(Pro1Ui.purple, 0xFFAA8BF0.toInt())
                } else {
                    intArrayOf(0xFF8551EE.toInt(), 0xFF6945D1.toInt())
                },
                null,
                Shader.TileMode.CLAMP,
            )
        canvas.drawCircle(64f, 64f, 51f, paint)
        // Cleared because the glyph and text below reuse this paint.
        paint.shader = null
        paint.alpha = 255
        paint.color = Pro1Ui.onAccent
        paint.strokeWidth = 3f
        paint.strokeCap = Paint.Cap.ROUND
        paint.style = Paint.Style.STROKE
        // The arc is centered at (64,51) with radius 16. Starting at -48° and sweeping 276° leaves
        // an 84° gap centered on the top, and the vertical line passes through that gap.
        canvas.drawArc(RectF(48f, 35f, 80f, 67f), -48f, 276f, false, paint)
        canvas.drawLine(64f, 31f, 64f, 49f, paint)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Text size is in design units; a font scale of 1.5 would give 15, which is capped at 13.
        paint.textSize = (10f * resources.configuration.fontScale).coerceAtMost(13f)
        val text =
            when {
                // Pending takes priority, so this label shows even while connected is true.
                pending -> AppText.text(R.string.pro1_text_fb21e751d8)
                connected -> AppText.text(R.string.pro1_text_94d07a2171)
                else -> AppText.text(R.string.pro1_text_124298ec71)
            }
        val width = paint.measureText(text)
        // This shrinks the text to fit 94 design units; a label measuring 120 at size 13 is cut to
        // about 10.2. The local width here hides the view's width.
        if (width > 94f) {
            paint.textSize *= 94f / width
        }
        canvas.drawText(text, 64f, 91f, paint)
        canvas.restore()
    }
}
