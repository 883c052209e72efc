/*
 * Draws one TvIcon as a stroked path, filled as well for HEART_FILLED, scaled to fit its bounds,
 * with a colour from tvControlColors picked by the view state. The colour is looked up again on
 * each state change, and when drawing, the chosen tint is combined with the alpha set through
 * setAlpha.
 */
package br.com.bravitro.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

internal class TvIconDrawable(
    val icon: TvIcon,
    private val size: Int,
) : Drawable() {
    private val geometry = iconPath(icon)
    private val colors = tvControlColors()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 2f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        style = if (icon == TvIcon.HEART_FILLED) Paint.Style.FILL_AND_STROKE
        else Paint.Style.STROKE
    }
    private var tint = colors.defaultColor
    private var opacity = 255

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        paint.color = tint
        // The tint's own alpha is scaled by opacity: tint alpha 128 with opacity 128 gives 64.
        paint.alpha = (Color.alpha(tint) * opacity / 255f).roundToInt()
        // Paths use a 24-unit box: bounds of 48x32 give a scale of 32/24, and the translation puts
        // the box centre 12,12 at the bounds centre, so the 2-unit stroke scales too.
        val scale = minOf(bounds.width(), bounds.height()) / 24f
        val saveCount = canvas.save()
        canvas.translate(bounds.exactCenterX() - 12f * scale, bounds.exactCenterY() - 12f * scale)
        canvas.scale(scale, scale)
        canvas.drawPath(geometry, paint)
        canvas.restoreToCount(saveCount)
    }

    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        val next = colors.getColorForState(state, colors.defaultColor)
        // Returning false for an unchanged colour skips a redraw.
        if (next == tint) return false
        tint = next
        invalidateSelf()
        return true
    }

    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size
    override fun setAlpha(alpha: Int) {
        opacity = alpha.coerceIn(0, 255)
        invalidateSelf()
    }
    override fun getAlpha(): Int = opacity
    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
