/*
 * Bound callable that hands one StreamItem to details on its receiver. Because invoke casts that
 * receiver to MainActivity, any other receiver throws ClassCastException.
 */
package br.com.bravitro.ui

import br.com.bravitro.data.StreamItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class DetailsRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "details",
    "details(Lbr/com/bravitro/data/StreamItem;)V",
    0,
), Function1<StreamItem, Any?> {
    override fun invoke(p1: StreamItem) {
        (this.receiver as MainActivity).details(p1)
    }
}
