/*
 * Turns an import failure into a user-facing Portuguese message. A timeout gets a fixed text. The
 * limit and format messages pass through unchanged. A message in the exact "(HTTP nnn)" form is
 * sorted into a category by its status code. Anything else falls back to a generic text saying the
 * earlier data was kept.
 */
package br.com.bravitro.data

object CatalogImportFeedback {
    private const val NO_STREAMS = "A lista não contém endereços HTTP ou HTTPS reproduzíveis."
    private const val INVALID_M3U = "O arquivo não é um catálogo M3U válido."
    private const val INVALID_URL = "Use um endereço HTTP ou HTTPS válido para o catálogo M3U."
    private const val HLS_STREAM = "Este endereço é uma transmissão HLS. Adicione o catálogo M3U com os canais, filmes ou séries."
    private const val ACCESS_DENIED = "O acesso à lista foi recusado. Confira o endereço completo e os dados de acesso."
    private const val NOT_FOUND = "O endereço da lista está indisponível. Confira se o endereço está correto."
    private const val SERVER_FAILURE = "O servidor da lista apresentou uma falha. Tente novamente mais tarde."
    private const val HTTP_FAILURE = "O servidor não disponibilizou a lista. Confira o endereço ou tente novamente mais tarde."
    private const val GENERIC = "Não foi possível concluir a importação. Os dados anteriores foram preservados."
    /**
     * The \A and \z anchors make only a whole-message match count, and group 1 then holds the
     * three status digits.
     */
    private val httpStatus = Regex("""\AO servidor não disponibilizou a lista \(HTTP ([0-9]{3})\)\.\z""")

    fun messageFor(error: Exception): String {
        if (error is TransferTimeoutException) {
            return "A transferência demorou além do limite. Tente novamente; os dados anteriores foram preservados."
        }
        // Reading the message inside runCatching means a throwing getter yields null, which ends
        // in the generic text.
        val storedMessage = runCatching { error.message }.getOrNull()
        when (storedMessage) {
            NO_STREAMS,
            INVALID_M3U,
            CatalogLimits.LINE_ERROR,
            CatalogLimits.SIZE_ERROR,
            CatalogLimits.ITEMS_ERROR,
            INVALID_URL,
            HLS_STREAM -> return storedMessage
        }
        val status = storedMessage
            ?.let(httpStatus::matchEntire)
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?: return GENERIC
        // For example, "(HTTP 403)" gives the access-denied text, 502 the server text, 302 the
        // general HTTP text and 999 the generic text.
        return when {
            status !in 100..599 -> GENERIC
            status == 401 || status == 403 -> ACCESS_DENIED
            status == 404 -> NOT_FOUND
            status in 500..599 -> SERVER_FAILURE
            else -> HTTP_FAILURE
        }
    }
}
