/*
 * Sealed set of ad view states: a key press, playing, or stopped.
 */
package ru.valvoro.models

import android.view.KeyEvent

sealed interface AdViewState {

    data class KeyClicked(val keyCode: Int, val event: KeyEvent?): AdViewState
    object Playing: AdViewState
    object Stopped: AdViewState
}
