package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.AdViewState

internal class SuccessStopped(private val view: VASTVideoView) {
    operator fun invoke() {
        // State becomes Stopped before listeners run, so they observe it already stopped.
        view._state.value = AdViewState.Stopped
        view.multicast { it.onAdFinished(view) }
    }
}
