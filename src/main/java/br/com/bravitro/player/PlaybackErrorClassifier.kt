/*
 * Turns a Media3 PlaybackException into a PlaybackErrorInfo whose title and message are fixed
 * Portuguese literals, so no exception text or URL reaches the user. from first looks for an HTTP
 * status in the cause chain through httpStatus, then hands that status and the Media3 error code
 * to classify. classify picks a PlaybackErrorKind, checking the HTTP status before the error code,
 * and builds one fixed PlaybackErrorInfo per kind. classify and httpStatus are public, so a kind
 * can be worked out without a PlaybackException.
 */
package br.com.bravitro.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/** Conversao pura de falhas do Media3 para mensagens acionaveis, sem expor URL/cause ao usuario. */
object PlaybackErrorClassifier {
    /**
     * The exception itself is the first level httpStatus checks, so a status carried directly by
     * it is found too.
     */
    fun from(error: PlaybackException): PlaybackErrorInfo {
        val httpStatus = httpStatus(error)
        return classify(error.errorCode, httpStatus)
    }

    fun classify(errorCode: Int, httpStatus: Int? = null): PlaybackErrorInfo {
        // HTTP status wins. An error carrying a 404 under a network error code becomes
        // UNAVAILABLE, not CONNECTION. Other statuses, such as 400, fall through to the error code
        // checks.
        val kind = when {
            httpStatus == 401 || httpStatus == 403 -> PlaybackErrorKind.ACCESS
            httpStatus == 404 -> PlaybackErrorKind.UNAVAILABLE
            httpStatus != null && httpStatus in 500..599 -> PlaybackErrorKind.SERVER
            // Integer range, so every Media3 code numbered between these two constants counts as
            // CONNECTION.
            errorCode in PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED..PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> PlaybackErrorKind.CONNECTION
            errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> PlaybackErrorKind.ACCESS
            errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> PlaybackErrorKind.UNAVAILABLE
            // Two parsing codes plus the whole decoder range from init failure through unsupported
            // decoding format count as FORMAT.
            errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
                errorCode in PlaybackException.ERROR_CODE_DECODER_INIT_FAILED..PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> PlaybackErrorKind.FORMAT
            else -> PlaybackErrorKind.GENERIC
        }
        // Retry is recommended only for CONNECTION, SERVER and GENERIC. ACCESS, UNAVAILABLE and
        // FORMAT tell the user to go back or check access instead.
        return when (kind) {
            PlaybackErrorKind.CONNECTION -> PlaybackErrorInfo(
                kind = kind,
                title = "Falha de conexão",
                message = "A conexão não respondeu. Confira a internet e tente novamente.",
                retryRecommended = true,
            )
            PlaybackErrorKind.ACCESS -> PlaybackErrorInfo(
                kind = kind,
                title = "Acesso recusado",
                message = "O acesso a este conteúdo foi recusado. Confira se sua lista e seu acesso continuam válidos.",
                retryRecommended = false,
            )
            PlaybackErrorKind.UNAVAILABLE -> PlaybackErrorInfo(
                kind = kind,
                title = "Conteúdo indisponível",
                message = "Este conteúdo não está disponível neste endereço. Volte e escolha outro item.",
                retryRecommended = false,
            )
            PlaybackErrorKind.SERVER -> PlaybackErrorInfo(
                kind = kind,
                title = "Servidor indisponível",
                message = "O servidor do conteúdo está indisponível no momento. Tente novamente mais tarde.",
                retryRecommended = true,
            )
            PlaybackErrorKind.FORMAT -> PlaybackErrorInfo(
                kind = kind,
                title = "Formato incompatível",
                message = "O formato deste conteúdo não pôde ser reproduzido neste aparelho. Volte e escolha outro item.",
                retryRecommended = false,
            )
            PlaybackErrorKind.GENERIC -> PlaybackErrorInfo(
                kind = kind,
                title = "Falha na reprodução",
                message = "Não foi possível reproduzir este conteúdo. Tente novamente ou volte para escolher outro item.",
                retryRecommended = true,
            )
        }
    }

    /** Procura o status HTTP na cadeia de causas, ate 16 niveis. */
    fun httpStatus(cause: Throwable?): Int? {
        var current = cause
        // Bounded at 16 levels, so a cyclic or very deep cause chain cannot loop forever.
        repeat(16) {
            val error = current ?: return null
            // Response codes outside 100..599 are ignored, and the search moves on to the next
            // cause.
            if (error is HttpDataSource.InvalidResponseCodeException &&
                error.responseCode in 100..599
            ) {
                return error.responseCode
            }
            current = error.cause
        }
        // Reached when 16 levels were scanned without finding a usable status.
        return null
    }
}
