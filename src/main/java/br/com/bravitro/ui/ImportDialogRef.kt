/*
 * Zero-argument bound callable that opens importDialog on its receiver. The receiver must be a
 * MainActivity, or the cast in invoke throws.
 */
package br.com.bravitro.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ImportDialogRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "importDialog",
    "importDialog()V",
    0,
), Function0<Any?> {
    override fun invoke() {
        (this.receiver as MainActivity).importDialog()
    }
}
