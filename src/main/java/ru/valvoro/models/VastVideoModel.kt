package ru.valvoro.models

/**
 * Represent data structure of the parsed VAST file with type of creative is Video.
 */
internal data class VastVideoModel(
    /**
     * Unique identifier of the ad present in VAST file.
     */
    val adId: String?,
    /**
     * Identifier of the VideoAd creative that define resource content type.
     */
    val contentType: String,
    /**
     * Source URL, which contains content for the VideoAd ad.
     */
    val videoUrl: String,
    /**
     * Url to XML resource from which VideoAd model data was created.
     */
    val vastUrl: String,
    /**
     * All TrackingEvent objects related to VideoAd ad container.
     */
    val trackingEvents: List<TrackingEvent>,
    /**
     * All custom data objects related to VideoAd ad container.
     */
    val extensions: List<Any>,
    /**
     * All custom Impression data objects related to VideoAd ad container.
     */
    val impression: List<String>,
    /**
     * Duration time of VideoAd ad.
     */
    val creativeDuration: Double,
    /**
     * SkipOffset time of VideoAd ad.
     */
    val skipOffset: Double?,
    /**
     * Optional object for data related clicks associated to VideoAd ad.
     */
    val videoClicks: List<VideoClick>,
    /**
     * All custom error data related to VideoAd ad container.
     */
    val errors: List<String>
)
