/*
 * Zero-argument bound callable that runs emptyAction on its receiver. The receiver must be a
 * MainActivity, or the cast in invoke fails.
 */
package br.com.bravitro.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class EmptyActionAltRef(receiver: Any) : FunctionReferenceImpl(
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
