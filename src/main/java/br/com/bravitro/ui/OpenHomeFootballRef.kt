/*
 * Bound callable that passes one HomeFootballEntry to openHomeFootball on its receiver. Invoke
 * casts the receiver to MainActivity first, so any other receiver throws ClassCastException.
 */
package br.com.bravitro.ui

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class OpenHomeFootballRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "openHomeFootball",
    "openHomeFootball(Lbr/com/bravitro/ui/HomeFootballEntry;)V",
    0,
), Function1<HomeFootballEntry, Any?> {
    override fun invoke(p1: HomeFootballEntry) {
        (this.receiver as MainActivity).openHomeFootball(p1)
    }
}
