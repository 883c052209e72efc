/*
 * Exposes store.forEachWatched as a function that takes a (String, String, Long) callback.
 */
package br.com.bravitro.data

internal fun watchedForwarder(store: CatalogStore): ((String, String, Long) -> Unit) -> Unit {
    return store::forEachWatched
}
