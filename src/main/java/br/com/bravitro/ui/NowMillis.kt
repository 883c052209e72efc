/*
 * Supplies the current wall-clock time in milliseconds as a function object.
 */
package br.com.bravitro.ui

internal object NowMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
