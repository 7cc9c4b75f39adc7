package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.AdViewState

/**
 * Identical to stopAd, but internal so only the SDK can stop after an error.
 */
internal fun VASTVideoView.stopAfterError() {
    this._state.value = AdViewState.Stopped
}
