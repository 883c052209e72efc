package br.com.bravitro.data

data class Profile(
    val id: String,
    val name: String,
    val color: Int,
    val avatarId: String? = null,
    val deleted: Boolean = false,
) {
    /** Strips control characters, trims the name to at most 24 characters and forces an opaque color. */
    fun withDetails(name: String, color: Int): Profile {
        val safeName = name
            .filterNot(Char::isISOControl)
            .trim()
            .take(24)
        // Checked after cleaning, so a name of only spaces or control characters is rejected.
        require(safeName.isNotBlank()) { "Digite um nome para o perfil." }
        // Setting the alpha byte makes 0x336699 become 0xFF336699.
        return copy(name = safeName, color = color or 0xFF000000.toInt())
    }
}
