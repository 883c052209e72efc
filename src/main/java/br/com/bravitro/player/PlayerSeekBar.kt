/*
 * Seek bar whose left and right D-pad keys jump playback ten seconds back or forward and consume
 * the key; other keys keep default handling.
 */
package br.com.bravitro.player

import android.view.KeyEvent
import android.widget.SeekBar

internal class PlayerSeekBar(private val activity: PlayerActivity) : SeekBar(activity) {
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            activity.seekRelative(-10_000)
            true
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            activity.seekRelative(10_000)
            true
        }
        else -> super.onKeyDown(keyCode, event)
    }
}
