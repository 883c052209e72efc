/*
 * Holds the parsed URLs; the playlist URL is null unless the input was get.php.
 */
package br.com.bravitro.data

internal class EpgSources(
    val inputUrl: String,
    val xmlTvUrl: String,
    val playlistUrl: String?
)
