package tv.valvoro.ads.entries

/**
 * One ad of a block: a VAST tag URL or a Yandex instream placement.
 */
sealed class Ad {
    data class Vast(val vastUrl: String) : Ad()

    /**
     * The page id is required; the category may be null.
     */
    data class Yandex(
        val yandexAdsNetworkPageId: String,
        val yandexAdsNetworkCategory: String?,
    ) : Ad()

    /**
     * Where in the content the block plays.
     */
    enum class Position {
        PREROLL,
        MIDROLL,
        PAUSEROLL,
    }
}
