package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.ErrorTracking

/**
 * Suspends while the media-file error is tracked against the model's errors; a null model passes
 * null.
 */
suspend fun VASTVideoView.reportMediaError() {
    trackError(ErrorTracking.MediaFilePlayingError(), model?.errors)
}
