package ru.valvoro.ctc_android_adsdk.view

import android.net.Uri

/**
 * Suspends for one tracking hit, with failures reported via onTrackingFailed.
 */
internal class TrackHit(private val view: VASTVideoView, private val uri: Uri) {
    suspend operator fun invoke() = view.hitUrl(uri, view.settings, view.onTrackingFailed)
}
