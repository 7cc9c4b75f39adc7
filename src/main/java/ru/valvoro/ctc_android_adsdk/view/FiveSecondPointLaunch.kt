package ru.valvoro.ctc_android_adsdk.view

import kotlinx.coroutines.launch
import ru.valvoro.models.Extension

internal class FiveSecondPointLaunch(private val view: VASTVideoView, private val extension: Extension) : Function0<Unit> {
    override fun invoke() {
        // The view itself is the coroutine scope for the tracking request
        view.launch {
            // The cast throws ClassCastException unless the extension is FiveSecondPoint; the hit
            // runs asynchronously, so invoke returns before it finishes.
            view.hitUrl((extension as Extension.FiveSecondPoint).value, view.settings, view.onTrackingFailed)
        }
    }
}
