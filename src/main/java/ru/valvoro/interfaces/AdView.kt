/*
 * Contract for an ad player: it is prepared with a source and settings, played with the remaining
 * ad time in milliseconds, then stopped and released. Its state is exposed as a StateFlow and its
 * listeners through the multicast delegate. Getters report the prepared ad's VAST and creative
 * details.
 */
package ru.valvoro.interfaces

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.AdItem
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.clearEmptyParams
import ru.valvoro.extensions.prepareUrl
import ru.valvoro.models.AdViewState

interface AdView {
    val multicast: MulticastDelegate

    val state: StateFlow<AdViewState>

    suspend fun prepare(source: Any?, settings: AdSettings?) : Any?
    suspend fun play(adMsecLeft: Long) : Any?
    suspend fun stopAd() : Any?

    suspend fun getAllViews() : List<AdItem>?
    suspend fun getVastURL() : String?
    suspend fun getCreativeMimetype() : String?
    suspend fun getCreativeURL() : String?
    suspend fun getCreativeBannerId() : String?
    suspend fun getAdDuration() : Int

    /**
     * The callback receives the success flag, URL string and Int code that NetworkManager.touch
     * reports.
     */
    suspend fun hitUrl(
        uri: Uri,
        settings: VastSettings?,
        responseMetadataCallback: ((Boolean, String, Int) -> Unit)?
    ) {
        // With null settings, prepareUrl gets two null maps and touch gets null client settings.
        val preparedUri = Uri.parse(
            uri.toString().prepareUrl(
                settings?.valuesForMustaches, settings?.valuesForBrackets
            ).clearEmptyParams()
        )
        // The request runs on the IO dispatcher, and hitUrl suspends until touch returns.
        withContext(Dispatchers.IO) {
            NetworkManager.touch(
                preparedUri, settings?.httpClientSettings
            ) { success, adTrackingUrl, code ->
                responseMetadataCallback?.invoke(success, adTrackingUrl, code)
            }
        }
    }

    fun release()

    fun beginCaching()
}
