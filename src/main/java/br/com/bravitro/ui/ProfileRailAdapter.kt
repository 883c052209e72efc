/*
 * Builds the profile rail, with one card per profile plus a trailing card that creates a profile.
 * Each card is a focusable column holding an avatar and a name. Tapping a card opens its profile
 * or, on the trailing card, the create dialog. Long-pressing a real profile opens its settings.
 */
package br.com.bravitro.ui

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.bravitro.data.LibraryState

internal class ProfileRailAdapter(
    private val state: LibraryState,
    private val host: MainActivity
) : RecyclerView.Adapter<MainActivity.ProfileHolder>() {
    /**
     * The extra item is the create card at the last position, and with no profiles it is the only
     * card.
     */
    override fun getItemCount() = state.profiles.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainActivity.ProfileHolder {
        val column = LinearLayout(host)
        column.orientation = LinearLayout.VERTICAL
        column.gravity = Gravity.CENTER
        column.background = focusBackground()
        column.isFocusable = true
        column.isFocusableInTouchMode = true
        column.layoutParams = RecyclerView.LayoutParams(host.dp(150), host.dp(165)).apply { rightMargin = host.dp(18) }
        column.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12))
        val avatar = ProfileAvatarView(host)
        val name = host.label("", 17f)
        name.gravity = Gravity.CENTER
        name.maxLines = 2
        column.addView(avatar, LinearLayout.LayoutParams(host.dp(88), host.dp(88)))
        column.addGap(height = 12)
        column.addView(name)
        return MainActivity.ProfileHolder(column, avatar, name)
    }

    override fun onBindViewHolder(holder: MainActivity.ProfileHolder, position: Int) {
        // Only the position past the profile list gives null, which selects the create card's
        // text, tag and actions.
        val profile = state.profiles.getOrNull(position)
        holder.avatar.bind(profile)
        holder.name.text = profile?.name ?: "Criar perfil"
        // Mirrors the visible text for accessibility services.
        holder.itemView.contentDescription = holder.name.text
        holder.itemView.tag = if (profile == null) "profile_create" else "profile_card:${profile.id}"
        holder.itemView.setOnClickListener {
            if (profile == null) host.createProfileDialog() else host.openProfile(profile)
        }
        holder.itemView.setOnLongClickListener {
            if (profile == null) {
                // Returning false leaves the long press unconsumed on the create card.
                false
            } else {
                host.openProfileSettings(profile)
                true
            }
        }
    }
}
