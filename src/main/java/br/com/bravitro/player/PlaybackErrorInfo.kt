/*
 * User-facing result of classification: kind, title, message and whether retrying is advised.
 */
package br.com.bravitro.player

data class PlaybackErrorInfo(
    val kind: PlaybackErrorKind,
    val title: String,
    val message: String,
    val retryRecommended: Boolean,
)
