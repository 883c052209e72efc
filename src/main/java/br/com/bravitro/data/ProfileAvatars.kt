/*
 * Defines the fixed, ordered set of built-in avatar ids, checks a chosen id against it and turns
 * an id into a Portuguese display label. Null means no avatar and shows as the name's initials.
 */
package br.com.bravitro.data

/** Built-in avatar set with a stable ordering. */
object ProfileAvatars {
    /**
     * Fifteen ids: male-01 to male-05, then female-01 to female-05, then kid-01 to kid-05.
     */
    val ids: List<String> = listOf("male", "female", "kid").flatMap { group ->
        (1..5).map { number -> "$group-${number.toString().padStart(2, '0')}" }
    }

    fun valid(id: String?): Boolean = id == null || id in ids

    fun requireValid(id: String?): String? = id?.also {
        require(it in ids) { "Escolha um avatar disponível." }
    }

    fun label(id: String?): String {
        if (id == null) return "Iniciais do nome"
        val group = id.substringBefore('-')
        val number = id.takeLast(2).toIntOrNull() ?: 1
        val prefix = when (group) {
            "male" -> "Masculino"
            "female" -> "Feminino"
            else -> "Infantil"
        }
        return "$prefix $number"
    }
}
