/*
 * Wraps the host's details screen as a callback that takes a stream item.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.StreamItem

internal class DetailsReference(
    private val receiver: MainActivity
) : (StreamItem) -> Unit {
    override fun invoke(item: StreamItem) {
        receiver.details(item)
    }
}
