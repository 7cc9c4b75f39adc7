package tv.valvoro.ads.entries

/**
 * Limits for choosing a video media file: width and height in pixels, quality as the bitrate.
 */
data class CreativeQuality(
    val maxWidth: Int? = null,
    val maxHeight: Int? = null,
    val maxQuality: Int? = null,
)
