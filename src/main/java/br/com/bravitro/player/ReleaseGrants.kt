/*
 * Releases persisted read grants for every listed URI.
 */
package br.com.bravitro.player

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri

internal fun releaseGrants(grants: List<Uri>, resolver: ContentResolver) {
    grants.forEach {
        // A SecurityException is swallowed per URI so later URIs are still released.
        try {
            resolver.releasePersistableUriPermission(
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
        }
    }
}
