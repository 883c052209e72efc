/*
 * Wraps a SyncHttpFailure in an exception whose message is a fixed Portuguese, user-facing text
 * chosen per failure, with an optional retry delay attached.
 */
package br.com.bravitro.sync

/**
 * retryAfterSeconds defaults to null, so callers supply it only when a delay is known.
 */
class SyncHttpException(
    val failure: SyncHttpFailure,
    val retryAfterSeconds: Long? = null,
) : Exception(messageFor(failure))

/**
 * The when covers every SyncHttpFailure constant with no else branch, so adding a constant stops
 * compilation until it gets a message here.
 */
private fun messageFor(failure: SyncHttpFailure): String = when (failure) {
    /**
     * Both access-related messages also tell the user that local data is kept.
     */
    SyncHttpFailure.AUTH_REQUIRED ->
        "Vincule novamente esta TV para continuar a sincronização. Seus dados locais estão preservados."
    SyncHttpFailure.ACCESS_DENIED ->
        "Esta conta não autorizou o acesso da TV. Seus dados locais estão preservados."
    SyncHttpFailure.CONFLICT -> "Há alterações de outra TV para conferir antes de continuar."
    SyncHttpFailure.RATE_LIMITED -> "Aguarde um pouco antes de tentar novamente."
    SyncHttpFailure.SERVER -> "O serviço da conta está indisponível no momento. Seus dados continuam nesta TV."
    SyncHttpFailure.INVALID_RESPONSE -> "Não foi possível confirmar a resposta da conta. Tente novamente mais tarde."
    SyncHttpFailure.NOT_ACTIVE -> "Aguardando ativação do servidor. Você pode continuar usando esta TV."
    SyncHttpFailure.TIMEOUT -> "A conta demorou para responder. Seus dados continuam nesta TV."
    SyncHttpFailure.CONNECTION -> "Não foi possível conectar à conta. Você pode continuar usando esta TV."
}
