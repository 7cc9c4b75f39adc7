package ru.valvoro.ctc_android_adsdk.mraid.mraidProperties

/**
 * The device features an MRAID ad may ask about through mraid.supports().
 */
enum class SupportedNativeFeature {
    /**
     * The names match mraid.supports() keys, so keep their exact case, as in storePicture.
     */
    sms,
    tel,
    calendar,
    storePicture,
    inlineVideo,
}
