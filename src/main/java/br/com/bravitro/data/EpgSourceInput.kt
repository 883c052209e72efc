/*
 * Turns a user-entered guide URL into EpgSources, throwing IllegalArgumentException through
 * invalidInput for any rejected input. A URL whose last path segment is get.php (any case) yields
 * an xmltv.php URL in the same directory with the same credentials, plus a playlist URL forced to
 * type=m3u_plus. Any other URL is used as both input and XMLTV source, with no playlist.
 */
package br.com.bravitro.data

import java.net.URI

internal object EpgSourceInput {
    fun parse(url: String): EpgSources {
        val raw = CatalogUrlInput.normalize(url) ?: invalidInput()
        val uri = runCatching { URI(raw) }.getOrNull() ?: invalidInput()
        // Port -1 means no port was given, so only explicit ports outside 1..65535 fail.
        if (uri.rawUserInfo != null || uri.rawFragment != null || (uri.port != -1 && uri.port !in 1..65_535)) invalidInput()
        val path = uri.rawPath.orEmpty()
        if (!path.substringAfterLast('/').equals("get.php", ignoreCase = true)) {
            return EpgSources(raw, raw, null)
        }
        val parameters = uri.rawQuery?.split('&').orEmpty()
        val username = authenticationValue(parameters, "username")
        val password = authenticationValue(parameters, "password")
        val directory = path.substringBeforeLast('/', "")
        val xmltv = "${uri.scheme}://${uri.rawAuthority}$directory/xmltv.php?username=$username&password=$password"
        var hasM3uPlusType = false
        // The first type parameter becomes type=m3u_plus and later ones are dropped, with other
        // parameters kept in order: "username=a&type=m3u&type=ts" gives
        // "username=a&type=m3u_plus".
        val playlistParameters = parameters.flatMap { parameter ->
            if (parameter.substringBefore('=').equals("type", ignoreCase = true)) {
                val value = if (hasM3uPlusType) null else "type=m3u_plus"
                hasM3uPlusType = true
                listOfNotNull(value)
            } else {
                listOf(parameter)
            }
        }.toMutableList()
        if (!hasM3uPlusType) playlistParameters.add("type=m3u_plus")
        val playlist = "${uri.scheme}://${uri.rawAuthority}$path?${playlistParameters.joinToString("&")}"
        return EpgSources(playlist, xmltv, playlist)
    }

    private fun authenticationValue(parameters: List<String>, name: String): String {
        // Names match case-sensitively, and exactly one occurrence with a non-empty value is
        // required; the value stays as raw, still-encoded query text.
        val values = parameters.filter { it.substringBefore('=') == name }
        if (values.size != 1 || !values.single().contains('=')) invalidInput()
        return values.single().substringAfter('=').ifEmpty { invalidInput() }
    }

    private fun invalidInput(): Nothing {
        throw IllegalArgumentException("Informe uma URL HTTP ou HTTPS válida para o guia de programação.")
    }
}
