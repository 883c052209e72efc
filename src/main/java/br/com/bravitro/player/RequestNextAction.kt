/*
 * Callback object that forwards each invocation to activity.requestNext().
 */
package br.com.bravitro.player

internal class RequestNextAction(private val activity: PlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.requestNext()
    }
}
