/*
 * Size limits for item metadata fields, one constant per field.
 */
package br.com.bravitro.data

object ItemMetadataLimits {
    const val GENRE = 240
    const val CAST = 1_000
    const val EPG_ID = 240
    const val DESCRIPTION = 4_000
    const val EPG_URL = 8_192
    const val YEAR = 32
}
