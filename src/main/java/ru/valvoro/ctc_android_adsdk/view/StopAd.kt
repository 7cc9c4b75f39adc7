package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.AdViewState

fun VASTVideoView.stopAd() {

    // Sets the state straight to Stopped; no tracking or listener call is made here.
    this._state.value = AdViewState.Stopped
}
