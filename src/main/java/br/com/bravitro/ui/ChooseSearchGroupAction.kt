/*
 * Delegates to the activity's search group chooser each time it is invoked.
 */
package br.com.bravitro.ui

internal data class ChooseSearchGroupAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() { activity.chooseSearchGroup() }
}
