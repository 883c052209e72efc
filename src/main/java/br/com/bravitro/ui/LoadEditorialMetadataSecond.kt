/*
 * Same suspending load as loadEditorialMetadata, through a new ProviderMetadata instance per call.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.EditorialMetadata
import br.com.bravitro.data.ProviderMetadata
import br.com.bravitro.data.StreamItem

internal suspend fun loadEditorialMetadataSecond(item: StreamItem): EditorialMetadata {
    return ProviderMetadata().load(item)
}
