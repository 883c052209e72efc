package br.com.bravitro.ui

import android.view.View

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Ouve o carregamento da capa de cada episódio para ligar/desligar o fallback
 * "visualização indisponível": visível em caso de erro, oculto em caso de sucesso.
 */
internal class EpisodeCoverListener(
    private val coverFallbackError: View,
    private val coverFallbackSuccess: View,
) : ImageRequest.Listener {
    /**
     * A started or cancelled load leaves both fallback views as they are.
     */
    override fun onStart(request: ImageRequest) = Unit
    override fun onCancel(request: ImageRequest) = Unit
    /**
     * Only shows the error view. Hiding it again is left to onSuccess.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        coverFallbackError.visibility = View.VISIBLE
    }
    /**
     * INVISIBLE keeps the view's layout space, so the surrounding layout does not shift.
     */
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        coverFallbackSuccess.visibility = View.INVISIBLE
    }
}
