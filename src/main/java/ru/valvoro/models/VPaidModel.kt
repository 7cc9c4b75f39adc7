package ru.valvoro.models

/**
 * Represent data structure of the parsed VAST file with type of creative is VPAID.
 */
internal data class VPaidModel(
        /**
         * Unique identifier of the ad present in VAST file.
         */
        val adId: String?,
        /**
         * VPAID creative content.
         */
        val content: String,
        /**
         * Identifier of the VPAID creative that define resource content type.
         */
        val contentType: String,
        /**
         * Url to XML resource from which VPAID model data was created.
         */
        val vastUrl: String,
        /**
         * Global VPAID parameters located in VAST XML file.
         */
        val parameters: VPaidParameters,
        /**
         * All custom data objects related to VPAID ad container.
         */
        val extensions: List<Any>,
        /**
         * All Clickthrough data objects related to VPAID ad container.
         */
        val videoClicks: List<VideoClick>,
        /**
         * All custom Impression data objects related to VPAID ad container.
         */
        val impressions: List<String>,
        /**
         * All TrackingEvent data objects related to VPAID ad container.
         */
        val trackingEvents: List<TrackingEvent>,
        /**
         * All custom error data related to VPAID ad container.
         */
        val errors: List<String>
)
