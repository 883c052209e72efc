package br.com.bravitro.data

/**
 * Fields are stored unclamped. normalized() limits sizeSp to 14..48 and replaces a NaN or infinite
 * padding with 0.08.
 */
data class SubtitlePrefs(
    val sizeSp: Int = 24,
    val color: Int = 0xFFFFFFFF.toInt(),
    val background: Int = 0x00000000,
    val edge: Boolean = true,
    /** Recuo a partir da parte inferior do vídeo; normalized() o limita a [2%, 35%]. */
    val bottomPadding: Float = 0.08f
) {
    /** Limita o tamanho e o recuo às faixas aceitas. */
    fun normalized(): SubtitlePrefs = copy(
        sizeSp = sizeSp.coerceIn(14, 48),
        bottomPadding = if (bottomPadding.isFinite()) bottomPadding.coerceIn(0.02f, 0.35f) else 0.08f
    )
}
