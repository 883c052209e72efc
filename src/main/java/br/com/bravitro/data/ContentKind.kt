/*
 * Lists the three content kinds that ContentClassifier can assign: live TV, movie or series.
 */
package br.com.bravitro.data

enum class ContentKind { TV, MOVIE, SERIES }
