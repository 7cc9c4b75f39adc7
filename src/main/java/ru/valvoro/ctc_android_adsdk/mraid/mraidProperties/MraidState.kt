package ru.valvoro.ctc_android_adsdk.mraid.mraidProperties

/**
 * The MRAID ad states, named as mraid.getState() reports them.
 */
enum class MraidState {
    /**
     * The names are lowercase to match the MRAID strings. ComplexSettings starts every ad in this
     * state by default.
     */
    loading,
    default,
    expanded,
    resized,
    hidden,
}
