/*
 * Zero-argument bound callable that runs focusCatalogFilters on its receiver. Invoke first casts
 * that receiver to MainActivity, so no other receiver type works.
 */
package br.com.bravitro.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class FocusCatalogFiltersRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "focusCatalogFilters",
    "focusCatalogFilters()V",
    0,
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).focusCatalogFilters()
    }
}
