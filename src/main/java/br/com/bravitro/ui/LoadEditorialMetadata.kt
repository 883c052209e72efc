/*
 * Loads a stream item's editorial metadata by suspending on a freshly created ProviderMetadata.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.EditorialMetadata
import br.com.bravitro.data.ProviderMetadata
import br.com.bravitro.data.StreamItem

internal suspend fun loadEditorialMetadata(item: StreamItem): EditorialMetadata {
    return ProviderMetadata().load(item)
}
