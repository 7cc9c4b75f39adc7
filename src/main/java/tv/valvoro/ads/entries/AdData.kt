package tv.valvoro.ads.entries

/**
 * What the SDK reports about an ad to its listeners: the ad and its VAST, the creative, and for a
 * failed tracking request its URL and HTTP code.
 */
data class AdData(
    val adId: String? = null,
    val vastLoadUrl: String? = null,
    val sessionId: String? = null,
    val vastCreativeUrl: String? = null,
    val vastCreativeType: String? = null,
    val vastCreativeId: String? = null,
    val vastTrackingUrl: String? = null,
    val vastTrackingCode: Int? = null,
    val isNoBanner: Boolean? = null,
    val hasEmptyTemplate: Boolean? = null,
)
