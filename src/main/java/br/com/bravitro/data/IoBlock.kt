/*
 * Runs the non-suspending block while holding AppRepository.mutex, one caller at a time.
 */
package br.com.bravitro.data

import kotlinx.coroutines.sync.withLock

internal suspend fun <T> AppRepository.io(block: () -> T): T = AppRepository.mutex.withLock { block() }
