/*
 * Builds the dark, focus-driven look of the TV screens: a shared palette, rounded and
 * state-dependent backgrounds, matching text colors, and factory extensions for labels, buttons, a
 * back button and spacers. Buttons take their background from focusBackground and their text color
 * from tvControlColors, whose state lists use the same order, so fill and text change together.
 * Each state list picks its first matching entry, so disabled outranks focused, pressed and
 * selected, and the empty entry serves as the default.
 */
package br.com.bravitro.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal val BACKGROUND = Color.rgb(9, 13, 18)
internal val SURFACE = Color.rgb(23, 33, 43)
internal val MUTED = Color.rgb(166, 181, 193)
internal val ACCENT = Color.rgb(155, 240, 220)

/**
 * Truncates toward zero: at density 1.5, dp(5) gives 7.5, which becomes 7 pixels.
 */
internal fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()

/**
 * A stroke color of 0 means no outline; any other color gets a 3 raw-pixel border that does not
 * scale with density.
 */
internal fun round(color: Int, radius: Float = 16f, stroke: Int = 0) =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
        setStroke(if (stroke == 0) 0 else 3, stroke)
    }

internal fun focusBackground(): StateListDrawable {
    val base = round(Color.rgb(17, 24, 31), 18f, Color.argb(45, 166, 181, 193))
    // Replaces the 3-pixel stroke set by round with a thinner 1-pixel border for the disabled
    // look.
    base.setStroke(1, Color.argb(45, 166, 181, 193))
    return StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), base)
        addState(
            intArrayOf(android.R.attr.state_focused),
            round(Color.rgb(46, 78, 82), 18f, ACCENT)
        )
        addState(
            intArrayOf(android.R.attr.state_pressed),
            round(Color.rgb(46, 78, 82), 18f, ACCENT)
        )
        addState(
            intArrayOf(android.R.attr.state_selected),
            round(Color.rgb(31, 51, 59), 18f, Color.argb(115, 155, 240, 220))
                .apply { setStroke(2, Color.argb(115, 155, 240, 220)) }
        )
        addState(intArrayOf(), round(SURFACE, 18f))
    }
}

/**
 * The state order matches focusBackground, so a disabled button gets faded muted text and a
 * focused, pressed or selected button gets the accent color.
 */
internal fun tvControlColors(): ColorStateList = ColorStateList(
    arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        intArrayOf(android.R.attr.state_focused),
        intArrayOf(android.R.attr.state_pressed),
        intArrayOf(android.R.attr.state_selected),
        intArrayOf()
    ),
    intArrayOf(Color.argb(155, 166, 181, 193), ACCENT, ACCENT, ACCENT, Color.WHITE)
)

internal fun Context.label(
    value: String,
    size: Float = 18f,
    color: Int = Color.WHITE,
    bold: Boolean = false
) = TextView(this).apply {
    text = value
    textSize = size
    setTextColor(color)
    if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
}

internal fun Context.tvButton(value: String, action: () -> Unit): Button =
    Button(this).apply {
        // Gives each button a unique id.
        id = View.generateViewId()
        text = value
        textSize = 15f
        isAllCaps = false
        setTextColor(tvControlColors())
        background = focusBackground()
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Removes the default pressed lift and shadow, so only the background shows state.
        stateListAnimator = null
        elevation = 0f
        // TextView's minHeight and View's minimumHeight are separate floors, so both are set to
        // guarantee 48dp.
        minHeight = dp(48)
        minimumHeight = dp(48)
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(16), dp(7), dp(16), dp(7))
        isFocusable = true
        // Keeps the button focusable even after touch input.
        isFocusableInTouchMode = true
        setOnClickListener { action() }
    }

internal fun Context.tvButton(value: String, icon: TvIcon, action: () -> Unit): Button =
    tvButton(value, action).apply { setTvIcon(icon) }

internal fun Button.styleAsBackButton() {
    val ctx = context
    background = StateListDrawable().apply {
        // The disabled and default pills use color 0 with no stroke, so they draw nothing, leaving
        // only the focused and pressed pills visible.
        addState(intArrayOf(-android.R.attr.state_enabled), stylePill(ctx, 0, 0))
        addState(
            intArrayOf(android.R.attr.state_focused),
            stylePill(ctx, Color.rgb(26, 48, 51), ACCENT)
        )
        addState(
            intArrayOf(android.R.attr.state_pressed),
            stylePill(ctx, Color.rgb(38, 67, 68), ACCENT)
        )
        addState(intArrayOf(), stylePill(ctx, 0, 0))
    }
    setTvIcon(TvIcon.CHEVRON_LEFT, 18)
    // Reads back the start drawable just applied; if it is missing, requireNotNull throws an
    // IllegalStateException.
    val icon = requireNotNull(compoundDrawablesRelative[0])
    // Circular badge drawn behind the chevron icon
    val iconBackground = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), styleCircle(Color.rgb(17, 24, 31)))
        addState(
            intArrayOf(android.R.attr.state_focused),
            styleCircle(Color.rgb(43, 77, 76))
        )
        addState(
            intArrayOf(android.R.attr.state_pressed),
            styleCircle(Color.rgb(43, 77, 76))
        )
        addState(intArrayOf(), styleCircle(SURFACE))
    }
    val symbol = LayerDrawable(arrayOf<Drawable>(iconBackground, icon)).apply {
        val inset = ctx.dp(5)
        // With 28dp bounds and a 5dp inset on each side, the icon gets an 18dp square centered in
        // the circle.
        setLayerInset(1, inset, inset, inset, inset)
        setBounds(0, 0, ctx.dp(28), ctx.dp(28))
        // The drawable is built after the view's state is set, so it copies the current state to
        // avoid drawing the wrong variant until the next change.
        state = drawableState
    }
    setCompoundDrawablesRelative(symbol, null, null, null)
    setCompoundDrawablePadding(ctx.dp(8))
    gravity = Gravity.START or Gravity.CENTER_VERTICAL
    setPadding(ctx.dp(10), ctx.dp(6), ctx.dp(14), ctx.dp(6))
    setTextColor(tvControlColors())
    textSize = 14f
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
    minHeight = ctx.dp(48)
    minimumHeight = ctx.dp(48)
}

private fun stylePill(ctx: Context, color: Int, stroke: Int) =
    GradientDrawable().apply {
        setColor(color)
        // A 24dp radius is half the 48dp minimum height, which fully rounds the ends at that
        // height.
        cornerRadius = ctx.dp(24).toFloat()
        if (stroke != 0) setStroke(ctx.dp(2), stroke)
    }

private fun styleCircle(color: Int) =
    GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

internal fun LinearLayout.addGap(width: Int = 8, height: Int = 8) {
    // An empty view of fixed dp size serves as a spacer, so one call can space items in either
    // orientation.
    addView(View(context), LinearLayout.LayoutParams(context.dp(width), context.dp(height)))
}
