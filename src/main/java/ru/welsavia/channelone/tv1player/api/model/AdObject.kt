/*
 * Models two kinds of ad source and converts raw ad entries into them. An entry with an unknown
 * engine, or without its required URL or id, maps to null. A separate helper narrows a list of ad
 * objects by upid.
 */
package ru.welsavia.channelone.tv1player.api.model

import ru.welsavia.channelone.tv1player.api.entries.AdEntry

sealed class AdObject {

    data class Modern(
        val adServerUrl: String,
        val upid: Int?,
    ) : AdObject()

    data class YandexInstream(
        val yandexAdsNetworkPageId: String,
        val yandexAdsNetworkCategory: String?,
        val yandexAdsNetworkParams: HashMap<String, String>,
    ) : AdObject()

    companion object {
        fun AdEntry.toAdObject(): AdObject? {
            return when (adsEngine) {
                AdEntry.VAST_CREATIVE_ENGINE -> {
                    // A VAST entry without a server URL cannot be requested, so the whole entry
                    // maps to null.
                    val adServerUrl = adsServerUrl ?: return null
                    AdObject.Modern(
                        adServerUrl = adServerUrl,
                        upid = upid,
                    )
                }
                AdEntry.YANDEX_ADS_SDK_ENGINE -> {
                    val adNetworkPageId = yandexPartnerId ?: return null
                    AdObject.YandexInstream(
                        yandexAdsNetworkPageId = adNetworkPageId,
                        yandexAdsNetworkCategory = yandexAdsNetworkCategory,
                        yandexAdsNetworkParams = hashMapOf<String, String>().apply {
                            // Only non-null parameter values are copied, so {a=1, b=null} becomes
                            // {a=1}.
                            yandexAdsNetworkParams?.forEach { (key, value) ->
                                value?.let { put(key, it) }
                            }
                        },
                    )
                }
                else -> null
            }
        }

        fun List<AdObject>.filterByUpid(upid: Int?): List<AdObject> {
            // With a null upid the list is kept as is. For upid 5, Modern objects with upid 5 or
            // null stay, while upid 3 and every YandexInstream are dropped.
            return when (upid) {
                null -> this
                else -> filter { adObject ->
                    when (adObject) {
                        is Modern -> adObject.upid == null || adObject.upid == upid
                        else -> false
                    }
                }
            }
        }
    }
}
