package ru.valvoro.ctc_android_adsdk.view

import android.net.Uri

/**
 * Suspends for the skip tracking hit; failures go to onTrackingFailed.
 */
internal class SkipHit(private val view: VASTVideoView, private val uri: Uri) {
    suspend operator fun invoke() = view.hitUrl(uri, view.settings, view.onTrackingFailed)
}
