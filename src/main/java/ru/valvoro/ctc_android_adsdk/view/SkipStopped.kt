package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.AdViewState

/**
 * Only sets the state to Stopped; no listener is notified here.
 */
internal class SkipStopped(private val view: VASTVideoView) {
    operator fun invoke() {
        view._state.value = AdViewState.Stopped
    }
}
