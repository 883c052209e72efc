/*
 * Error categories assigned by PlaybackErrorClassifier. Each one maps to a single fixed title and
 * message.
 */
package br.com.bravitro.player

enum class PlaybackErrorKind {
    CONNECTION,
    ACCESS,
    UNAVAILABLE,
    SERVER,
    FORMAT,
    GENERIC,
}
