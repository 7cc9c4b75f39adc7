package ru.valvoro.ctc_android_adsdk.mraid.mraidProperties

/**
 * The MRAID placement types, named as mraid.getPlacementType() reports them.
 */
enum class PlacementType {
    /**
     * Lowercase to match the MRAID strings. This is the default placement in ComplexSettings.
     */
    inline,
    interstitial,
}
