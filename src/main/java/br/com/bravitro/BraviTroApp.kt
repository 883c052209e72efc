/*
 * Starts both background schedules on every process launch and supplies Coil's app-wide image
 * loader with bounded memory and disk caches.
 */
package br.com.bravitro

import android.app.Application
import br.com.bravitro.background.EpgRefreshScheduler
import br.com.bravitro.background.SyncScheduler
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

open class BraviTroApp : Application(), ImageLoaderFactory {
    override fun onCreate() {
        super.onCreate()
        // Both schedulers use UPDATE for their periodic work, so calling this on each launch
        // refreshes the existing schedule instead of adding a duplicate.
        EpgRefreshScheduler.schedulePeriodic(this)
        SyncScheduler.schedulePeriodic(this)
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.12).build() }
            .diskCache { DiskCache.Builder().directory(cacheDir.resolve("artwork")).maxSizeBytes(40L * 1024 * 1024).build() }
            .crossfade(false)
            .respectCacheHeaders(true)
            .build()
    }
}
