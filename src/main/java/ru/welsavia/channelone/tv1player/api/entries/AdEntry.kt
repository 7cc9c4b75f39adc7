/*
 * Holds ad settings that Gson reads from JSON. Each property is tied to a key through
 * @SerializedName, and most key strings sit in private companion constants. Every property is
 * nullable, so a missing key leaves null instead of failing.
 */
package ru.welsavia.channelone.tv1player.api.entries

import com.google.gson.annotations.SerializedName

data class AdEntry(
    @SerializedName(ADS_ENGINE)
    val adsEngine: String?,
    @SerializedName(ADS_SERVER_URL)
    val adsServerUrl: String?,
    @SerializedName(YANDEX_PARTNER_ID)
    val yandexPartnerId: String?,
    @SerializedName(YANDEX_ADS_NETWORK_PARAMS)
    val yandexAdsNetworkParams: HashMap<String, String>?,
    @SerializedName(YANDEX_ADS_NETWORK_CATEGORY)
    val yandexAdsNetworkCategory: String?,
    @SerializedName("scte35_upid")
    val upid: Int?
) {
    companion object {
        private const val YANDEX_ADS_NETWORK_CATEGORY = "yandex_ads_network_category"
        private const val YANDEX_ADS_NETWORK_PARAMS = "yandex_ads_network_params"
        private const val YANDEX_PARTNER_ID = "yandex_ads_partner_id"
        private const val ADS_ENGINE = "ads_engine"
        private const val ADS_SERVER_URL = "ads_server_url"

        /**
         * These two engine names are visible to the module, unlike the private key constants.
         * Nothing in this class compares them with adsEngine.
         */
        internal const val YANDEX_ADS_SDK_ENGINE = "yandex_sdk_creative"
        internal const val VAST_CREATIVE_ENGINE = "vast_creative"
    }
}
