/*
 * Decides whether an entry is live TV, a movie or a series. It returns the kind plus a flag that
 * is false only when an explicit type attribute decided it. The checks run in order: type
 * attributes, then the first URL path segment, then accent-folded group keywords, then an episode
 * pattern in the title. If none match, the entry is TV.
 */
package br.com.bravitro.data

import java.net.URI
import java.text.Normalizer
import java.util.Locale

object ContentClassifier {
    private val combiningMarks = "\\p{M}+".toRegex()
    private val episode = Regex("""(?i)(?:\b[ST]\d{1,3}[ ._-]*E\d{1,4}\b|\b\d{1,2}x\d{1,4}\b)""")
    private val seriesGroup = Regex("""\b(series?|temporadas?|episodios?|novelas?|seriados?|seasons?|episodes?)\b""")
    private val movieGroup = Regex("""\b(filmes?|movies?|cinema|vod)\b""")
    private val liveGroup = Regex("""\b(live|ao\s+vivo)\b""")
    /**
     * Matches forms like '24 horas', '24h' or '24hnovelas', where no word boundary follows the h.
     */
    private val continuousGroup = Regex("""\b24[\s._-]*(?:horas?|h)(?:\b|(?=novelas?|series?|seriados?|filmes?))""")

    fun classify(
        title: String,
        group: String,
        url: String,
        attrs: Map<String, String> = emptyMap(),
    ): Pair<ContentKind, Boolean> {
        // Checks these keys in this order and takes the first value that maps to a kind;
        // unrecognised values fall through to the next key.
        val explicit = sequenceOf("tvg-type", "media-type", "content-type", "type")
            .mapNotNull(attrs::get)
            .map(::fold)
            .firstNotNullOfOrNull {
                when (it) {
                    "episode", "series", "episodio", "serie" -> ContentKind.SERIES
                    "vod", "movie", "film", "filme" -> ContentKind.MOVIE
                    "live", "tv", "channel", "canal", "ao vivo" -> ContentKind.TV
                    else -> null
                }
            }
        if (explicit != null) return explicit to false
        // First path segment of the stream URL, e.g. /movie/... or /series/...
        val source = runCatching { URI(url).rawPath.orEmpty().substringAfter('/', "").substringBefore('/') }
            .getOrDefault("").lowercase().let {
                when (it) {
                    "movie", "movies", "filmes" -> ContentKind.MOVIE
                    "series", "serie" -> ContentKind.SERIES
                    "live" -> ContentKind.TV
                    else -> null
                }
            }
        if (source != null) return source to true
        val genre = fold(group)
        // Continuous and live groups are tested first, so a group like '24h filmes' counts as TV,
        // not MOVIE.
        return when {
            continuousGroup.containsMatchIn(genre) -> ContentKind.TV
            liveGroup.containsMatchIn(genre) -> ContentKind.TV
            movieGroup.containsMatchIn(genre) -> ContentKind.MOVIE
            seriesGroup.containsMatchIn(genre) -> ContentKind.SERIES
            episode.containsMatchIn(title) -> ContentKind.SERIES
            else -> ContentKind.TV
        } to true
    }

    private fun fold(value: String) =
        Normalizer.normalize(value, Normalizer.Form.NFD).replace(combiningMarks, "").lowercase(Locale.ROOT).trim()
}
