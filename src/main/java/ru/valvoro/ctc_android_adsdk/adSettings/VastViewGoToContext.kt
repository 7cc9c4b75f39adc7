package ru.valvoro.ctc_android_adsdk.adSettings

/** Where a tap that opens the ad's link came from: its label, or the video itself (full screen). */
enum class VastViewGoToContext {
    Label,
    Fullscreen
}
