/*
 * Zero-argument bound callable that calls emptyAction on its receiver. Inside invoke the receiver
 * is cast to MainActivity, so no other receiver type works.
 */
package br.com.bravitro.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class EmptyActionRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "emptyAction",
    "emptyAction()V",
    0,
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).emptyAction()
    }
}
