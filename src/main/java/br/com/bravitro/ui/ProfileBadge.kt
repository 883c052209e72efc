/*
 * Shows the active profile as a horizontal badge holding an avatar and a name of up to two lines,
 * and stays hidden until bind receives a profile. The row itself carries the spoken label, while
 * both children are kept out of the accessibility tree.
 */
package br.com.bravitro.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import br.com.bravitro.data.Profile

internal class ProfileBadge(context: Context) : LinearLayout(context) {
    private val avatar = ProfileAvatarView(context).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        tag = "active_profile_avatar"
    }
    private val name = context.label("", 14f, Color.WHITE, true).apply {
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        tag = "active_profile_name"
    }

    init {
        tag = "active_profile_badge"
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = false
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        // INVISIBLE rather than GONE keeps the badge's layout space, so binding or clearing a
        // profile does not move neighbouring views.
        visibility = INVISIBLE
        minimumHeight = context.dp(44)
        setPadding(context.dp(8), context.dp(5), context.dp(10), context.dp(5))
        // The 22dp corner radius is half of the 44dp minimum height.
        background = round(SURFACE, context.dp(22).toFloat())
        addView(avatar, LayoutParams(context.dp(32), context.dp(32)))
        // Zero width with weight 1 lets the name take all the space left after the 32dp avatar and
        // its 9dp margin.
        addView(name, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = context.dp(9)
        })
    }

    fun bind(profile: Profile?) {
        if (profile == null) {
            visibility = INVISIBLE
            return
        }
        name.text = profile.name
        contentDescription = "Perfil: ${profile.name}"
        avatar.bind(profile)
        visibility = VISIBLE
    }
}
