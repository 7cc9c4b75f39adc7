package ru.valvoro.ctc_android_adsdk.adSettings

/**
 * Where the viewer asked to go to the advertiser from: the link label or the whole ad area.
 */
enum class VastViewGoToContext {
    /**
     * Label means the link text was tapped. Fullscreen means a tap anywhere on the ad.
     */
    Label,
    Fullscreen,
}
