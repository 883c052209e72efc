/*
 * Builds line-art icons as android.graphics.Path outlines and attaches them to TextViews. iconPath
 * maps each TvIcon to a path in a small square space centred on (12, 12), built from two private
 * helpers: lines for polylines and box for rounded rectangles. setTvIcon sizes a TvIconDrawable
 * from dp and installs it as the TextView's start compound drawable, reusing the one already there
 * when icon and size match.
 */
package br.com.bravitro.ui

import android.graphics.Path
import android.graphics.RectF
import android.widget.TextView
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Reads points as x,y pairs; the first pair is a moveTo, so every call opens a new subpath and
 * separate strokes never join. For example, lines(8f, 3f, 12f, 6.5f, 15.5f, 3f) draws two segments
 * that meet at (12, 6.5).
 */
private fun Path.lines(vararg points: Float) {
    moveTo(points[0], points[1])
    for (index in 2 until points.size step 2) lineTo(points[index], points[index + 1])
}

/**
 * Adds a closed rounded rectangle as its own contour, with the same corner radius on both axes.
 */
private fun Path.box(left: Float, top: Float, right: Float, bottom: Float, radius: Float = 2f) {
    addRoundRect(RectF(left, top, right, bottom), radius, radius, Path.Direction.CW)
}

/**
 * Returns a new Path on every call; coordinates here run from about 1.8 to 22, so whatever renders
 * it must scale them to the target size.
 */
internal fun iconPath(icon: TvIcon): Path = Path().apply {
    when (icon) {
        TvIcon.HOME -> {
            lines(3.5f, 10.5f, 12f, 3.5f, 20.5f, 10.5f)
            lines(5.5f, 9f, 5.5f, 20f, 9.5f, 20f, 9.5f, 13.5f, 14.5f, 13.5f, 14.5f, 20f, 18.5f, 20f, 18.5f, 9f)
        }
        TvIcon.TV -> {
            box(3f, 6.5f, 21f, 20f)
            lines(8.5f, 3f, 12f, 6.5f, 15.5f, 3f)
        }
        TvIcon.MOVIES -> {
            box(3f, 8f, 21f, 20f)
            lines(3f, 8f, 2.5f, 4.5f, 20f, 2.8f, 20.5f, 6.3f, 3f, 8f)
            lines(7f, 4.2f, 9f, 7.4f)
            lines(13f, 3.5f, 15f, 6.8f)
        }
        TvIcon.SERIES -> {
            box(3.5f, 8f, 20.5f, 21f)
            lines(5.5f, 5f, 18.5f, 5f)
            lines(8f, 2f, 16f, 2f)
            lines(10f, 12f, 15f, 14.5f, 10f, 17f)
            // close() affects only the last contour, the play triangle, not the box or the bars
            // above it.
            close()
        }
        TvIcon.FOOTBALL -> {
            addCircle(12f, 12f, 9f, Path.Direction.CW)
            // Closes the centre pentagon; the five spokes that follow run from the rim of the
            // radius-9 circle to the pentagon's corners.
            lines(12f, 7.3f, 16.5f, 10.5f, 14.8f, 15.5f, 9.2f, 15.5f, 7.5f, 10.5f)
            close()
            lines(12f, 3f, 12f, 7.3f)
            lines(20.5f, 9f, 16.5f, 10.5f)
            lines(17f, 19f, 14.8f, 15.5f)
            lines(7f, 19f, 9.2f, 15.5f)
            lines(3.5f, 9f, 7.5f, 10.5f)
        }
        // Both values get the same outline; nothing in this path tells them apart.
        TvIcon.HEART, TvIcon.HEART_FILLED -> {
            moveTo(12f, 20f)
            cubicTo(9.5f, 18.2f, 3.5f, 14f, 3.5f, 8.8f)
            cubicTo(3.5f, 3.5f, 9.8f, 2.7f, 12f, 7f)
            cubicTo(14.2f, 2.7f, 20.5f, 3.5f, 20.5f, 8.8f)
            cubicTo(20.5f, 14f, 14.5f, 18.2f, 12f, 20f)
            close()
        }
        TvIcon.SEARCH -> {
            addCircle(10.5f, 10.5f, 6.5f, Path.Direction.CW)
            lines(15.4f, 15.4f, 21f, 21f)
        }
        TvIcon.PROFILE -> {
            addCircle(12f, 7.5f, 3.5f, Path.Direction.CW)
            moveTo(4.5f, 21f)
            cubicTo(5f, 12.5f, 19f, 12.5f, 19.5f, 21f)
        }
        TvIcon.LIBRARY -> {
            box(3f, 4f, 8f, 21f, 1f)
            box(11f, 4f, 16f, 21f, 1f)
            lines(19f, 4f, 22f, 20f)
            lines(4f, 8f, 7f, 8f)
            lines(12f, 8f, 15f, 8f)
        }
        TvIcon.BACK -> {
            lines(10f, 5f, 3f, 12f, 10f, 19f)
            lines(3f, 12f, 21f, 12f)
        }
        TvIcon.CHEVRON_LEFT -> lines(14.5f, 5f, 7.5f, 12f, 14.5f, 19f)
        TvIcon.CHEVRON_RIGHT -> lines(9.5f, 5f, 16.5f, 12f, 9.5f, 19f)
        TvIcon.CHEVRON_DOWN -> lines(5f, 9f, 12f, 16f, 19f, 9f)
        TvIcon.SETTINGS -> {
            // Gear outline: eight teeth, each traced through four (angle offset, radius) points
            for (tooth in 0 until 8) {
                for ((offset, radius) in listOf(-17f to 7.4f, -9f to 9f, 9f to 9f, 17f to 7.4f)) {
                    val rad = Math.toRadians((tooth * 45f + offset).toDouble())
                    val x = cos(rad).toFloat() * radius + 12f
                    val y = sin(rad).toFloat() * radius + 12f
                    // Only the first point is a moveTo and the other 31 are lineTo, so each
                    // tooth's last root point joins the next tooth's first and all teeth form one
                    // outline. For tooth 0 at offset -17 the angle is -17 degrees, giving x ≈ 12 +
                    // 7.08 = 19.08 and y ≈ 12 − 2.16 = 9.84.
                    if (tooth == 0 && offset == -17f) moveTo(x, y) else lineTo(x, y)
                }
            }
            // Joins the last root point of tooth 7 back to the start; the radius-3 circle then
            // adds the hub as a separate contour.
            close()
            addCircle(12f, 12f, 3f, Path.Direction.CW)
        }
        TvIcon.PLAY -> {
            lines(7.5f, 5f, 19f, 12f, 7.5f, 19f)
            close()
        }
        TvIcon.PAUSE -> {
            lines(8f, 5f, 8f, 19f)
            lines(16f, 5f, 16f, 19f)
        }
        TvIcon.REPLAY -> {
            // The arc starts at 210 degrees and sweeps 300, ending at 150, which leaves a
            // 60-degree gap on the left. The arrowhead corner at (4, 8) sits beside the arc's
            // start at about (5.1, 8).
            addArc(RectF(4f, 4f, 20f, 20f), 210f, 300f)
            lines(4f, 3f, 4f, 8f, 9f, 8f)
        }
        TvIcon.CHECK -> lines(5f, 12.5f, 9.5f, 17f, 19.5f, 6.5f)
        TvIcon.CIRCLE_CHECK -> {
            addCircle(12f, 12f, 9f, Path.Direction.CW)
            lines(7.8f, 12.2f, 10.5f, 15f, 16.5f, 8.5f)
        }
        TvIcon.AUDIO -> {
            lines(3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f)
            close()
            // Both wave arcs are centred right of the speaker, at (13, 12) and (14, 12), and sweep
            // evenly about 0 degrees, so they open toward the right.
            addArc(RectF(8f, 7f, 18f, 17f), -55f, 110f)
            addArc(RectF(6f, 4f, 22f, 20f), -50f, 100f)
        }
        TvIcon.SUBTITLES -> {
            box(3f, 5f, 21f, 19f)
            lines(6f, 10f, 10f, 10f)
            lines(14f, 10f, 18f, 10f)
            lines(6f, 14f, 13f, 14f)
            lines(16f, 14f, 18f, 14f)
        }
        TvIcon.UPLOAD -> {
            lines(4f, 15f, 4f, 20f, 20f, 20f, 20f, 15f)
            lines(12f, 15f, 12f, 3f)
            lines(6f, 9f, 12f, 3f, 18f, 9f)
        }
        TvIcon.REFRESH -> {
            moveTo(4f, 9f)
            cubicTo(5.5f, 3f, 14.5f, 1.8f, 19f, 7f)
            // Each curved half runs on with lineTo into its corner, and the next lines call starts
            // the arrowhead as a new subpath.
            lineTo(21f, 9f)
            lines(21f, 4f, 21f, 9f, 16f, 9f)
            moveTo(20f, 15f)
            cubicTo(18.5f, 21f, 9.5f, 22.2f, 5f, 17f)
            lineTo(3f, 15f)
            lines(3f, 20f, 3f, 15f, 8f, 15f)
        }
        TvIcon.CALENDAR -> {
            box(3f, 5f, 21f, 21f)
            lines(3f, 10f, 21f, 10f)
            lines(8f, 3f, 8f, 7f)
            lines(16f, 3f, 16f, 7f)
            lines(7f, 14f, 10f, 14f)
            lines(14f, 14f, 17f, 14f)
            lines(7f, 18f, 10f, 18f)
        }
        TvIcon.FILTER -> {
            lines(3f, 4f, 21f, 4f, 14.5f, 12f, 14.5f, 19f, 9.5f, 22f, 9.5f, 12f)
            close()
        }
        TvIcon.GRID -> {
            box(3.5f, 3.5f, 10f, 10f, 1.3f)
            box(14f, 3.5f, 20.5f, 10f, 1.3f)
            box(3.5f, 14f, 10f, 20.5f, 1.3f)
            box(14f, 14f, 20.5f, 20.5f, 1.3f)
        }
        TvIcon.INFO -> {
            addCircle(12f, 12f, 9f, Path.Direction.CW)
            addCircle(12f, 7.5f, 0.6f, Path.Direction.CW)
            lines(12f, 11f, 12f, 17f)
        }
        TvIcon.CLOSE -> {
            lines(6f, 6f, 18f, 18f)
            lines(18f, 6f, 6f, 18f)
        }
        TvIcon.PLUS -> {
            lines(12f, 4f, 12f, 20f)
            lines(4f, 12f, 20f, 12f)
        }
        TvIcon.SKIP_BACK -> {
            lines(4f, 5f, 4f, 19f)
            lines(19f, 5f, 8f, 12f, 19f, 19f)
            close()
        }
        TvIcon.SKIP_FORWARD -> {
            lines(20f, 5f, 20f, 19f)
            lines(5f, 5f, 16f, 12f, 5f, 19f)
            close()
        }
    }
}

/**
 * Replaces only the start drawable; the top, end and bottom drawables are passed back unchanged.
 */
internal fun TextView.setTvIcon(icon: TvIcon?, sizeDp: Int = 20) {
    val currentDrawables = compoundDrawablesRelative
    val current = currentDrawables[0]
    // Both the dp input and the pixel result are kept at least 1. For example, 20 dp at density
    // 1.5 gives 30 px, and 0 dp at density 0.75 becomes 1 × 0.75, which rounds to 1.
    val size = (sizeDp.coerceAtLeast(1) * resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
    // For the same icon at the same pixel width, the drawable is kept and only given the view's
    // current state, so focus or press changes still reach it without a rebuild.
    if (icon != null && current is TvIconDrawable && current.icon == icon && current.intrinsicWidth == size) {
        current.setState(drawableState)
        return
    }
    // Clearing a start slot that is already empty would change nothing, so padding and drawables
    // are left as they are.
    if (icon == null && current == null) return

    val drawable = icon?.let {
        TvIconDrawable(it, size).apply {
            // setCompoundDrawablesRelative uses each drawable's own bounds, not its intrinsic
            // size, so the bounds must be set before the drawable is installed.
            setBounds(0, 0, size, size)
            setState(drawableState)
        }
    }
    // An 8 dp gap separates icon and text; with no icon the padding drops to 0 so the text is not
    // indented.
    compoundDrawablePadding = if (drawable == null) 0 else context.dp(8)
    setCompoundDrawablesRelative(drawable, currentDrawables[1], currentDrawables[2], currentDrawables[3])
}
