package ru.valvoro.ctc_android_adsdk.view

import android.net.Uri

/**
 * Suspends until the hit completes; failures are reported through the view's onTrackingFailed.
 */
internal class PlayerStateHitUrl(private val view: VASTVideoView, private val uri: Uri) {
    suspend operator fun invoke() = view.hitUrl(uri, view.settings, view.onTrackingFailed)
}
