/*
 * Completes the given barrier with Unit, resuming coroutines awaiting it.
 */
package br.com.bravitro.player

import kotlinx.coroutines.CompletableDeferred

internal fun completeBarrier(barrier: CompletableDeferred<Unit>) {
    barrier.complete(Unit)
}
