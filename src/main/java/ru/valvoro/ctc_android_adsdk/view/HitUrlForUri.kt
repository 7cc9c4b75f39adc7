package ru.valvoro.ctc_android_adsdk.view

import android.net.Uri

suspend fun VASTVideoView.hitUrlForUri(uri: Uri) = hitUrl(uri, settings, onTrackingFailed)
