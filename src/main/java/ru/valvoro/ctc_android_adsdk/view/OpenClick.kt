package ru.valvoro.ctc_android_adsdk.view

import ru.valvoro.models.Extension

/**
 * Opens the click URL with the same settings and failure callback as tracking hits.
 */
internal suspend fun VASTVideoView.openClick(click: Extension.AddClick) =
    hitUrl(click.value, settings, onTrackingFailed)
