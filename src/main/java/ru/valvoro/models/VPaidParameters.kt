package ru.valvoro.models

/**
 * Global VPAID parameters.
 */
internal data class VPaidParameters(
    /**
     * Width of VPAID element container.
     */
    private val width: Int,
    /**
     * Height of VPAID element container.
     */
    private val height: Int,
    /**
     * Maximum bitrate for VPAID ad.
     */
    val bitrate: Double,
    /**
     * Display type for VPAID ad.
     */
    val vpaidViewMode: VPaidViewMode,
    /**
     * Creative additional data.
     */
    val creativeData: String,
    /**
     * Duration time of VPAID ad.
     */
    val duration: Int
)
