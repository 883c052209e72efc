/*
 * Builds, without showing, a dialog where a profile picks its avatar from a four-column grid of
 * previews, the first cell standing for initials. Each preview renders a copy of the profile with
 * that avatar, and the current one is marked selected. Explicit focus links move the D-pad cell by
 * cell, and on show, focus starts on the current avatar. Picking a cell reports its option, null
 * for initials, and closes the dialog.
 */
package br.com.bravitro.ui

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import br.com.bravitro.data.Profile
import br.com.bravitro.data.ProfileAvatars

/**
 * The caller must show the returned dialog; backing out never calls onChoice.
 */
fun avatarPicker(context: Context, profile: Profile, onChoice: (String?) -> Unit): AlertDialog {
    // Index 0 is the initials option (null), so a cell's index is also its index in options.
    val options = buildList<String?> { add(null); addAll(ProfileAvatars.ids) }
    val grid = GridLayout(context).apply {
        columnCount = 4
        setPadding(context.dp(16), context.dp(8), context.dp(16), context.dp(8))
    }
    val cells = mutableListOf<LinearLayout>()
    options.forEachIndexed { index, id ->
        val cell = LinearLayout(context).apply {
            this.id = View.generateViewId()
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            isFocusable = true
            isFocusableInTouchMode = true
            isSelected = id == profile.avatarId
            background = focusBackground()
            tag = "profile_avatar:${id ?: "initials"}"
            contentDescription = "Avatar: ${ProfileAvatars.label(id)}"
            setPadding(context.dp(5), context.dp(5), context.dp(5), context.dp(5))
        }
        cell.addView(ProfileAvatarView(context).apply {
            bind(profile.copy(avatarId = id))
        }, LinearLayout.LayoutParams(context.dp(64), context.dp(64)))
        cell.addView(context.label(ProfileAvatars.label(id), 12f).apply {
            gravity = Gravity.CENTER
            maxLines = 1
        })
        cells += cell
        grid.addView(cell, GridLayout.LayoutParams().apply {
            width = 0
            height = context.dp(96)
            // Cells fill rows of 4 from the left. Width 0 with weight 1 splits each row equally.
            columnSpec = GridLayout.spec(index % 4, 1f)
            rowSpec = GridLayout.spec(index / 4)
            setMargins(context.dp(4), context.dp(4), context.dp(4), context.dp(4))
        })
    }
    cells.forEachIndexed { index, cell ->
        cell.nextFocusLeftId = cells[if (index % 4 == 0) index else index - 1].id
        cell.nextFocusRightId = cells[if (index % 4 == 3 || index == cells.lastIndex) index else index + 1].id
        // Up and down move by one row of 4 only when that cell exists.
        if (index >= 4) cell.nextFocusUpId = cells[index - 4].id
        if (index + 4 < cells.size) cell.nextFocusDownId = cells[index + 4].id
    }
    val dialog = AlertDialog.Builder(context)
        .setTitle("Escolha seu avatar")
        .setView(ScrollView(context).apply { addView(grid) })
        .setNegativeButton("Voltar", null)
        .create()
    // Click listeners are attached after create because they need the dialog to dismiss it.
    cells.forEachIndexed { index, cell ->
        cell.setOnClickListener { onChoice(options[index]); dialog.dismiss() }
    }
    // The negative button is only available from getButton once the dialog is shown, so its focus
    // links are set here.
    dialog.setOnShowListener {
        val back = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // The last four cells can span two rows: with 10 cells, cells 6 and 7, which had no cell
        // below, also lead down to Voltar.
        cells.takeLast(4).forEach { it.nextFocusDownId = back.id }
        // An avatarId not found in options (-1) falls back to the first cell.
        back.nextFocusUpId = cells[options.indexOf(profile.avatarId).coerceAtLeast(0)].id
        cells[options.indexOf(profile.avatarId).coerceAtLeast(0)].requestFocus()
    }
    return dialog
}
