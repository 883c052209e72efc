package br.com.bravitro.ui

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

// Both views are the art fallback placeholder, shown on error and hidden on success.
internal class ArtFallbackListener(
    private val errorFallback: View,
    private val successFallback: View,
) : ImageRequest.Listener {
    /**
     * Start and cancel leave the placeholder's visibility unchanged.
     */
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // INVISIBLE keeps the placeholder's layout space, so the art area keeps its size.
        successFallback.visibility = View.INVISIBLE
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        errorFallback.visibility = View.VISIBLE
    }
}
