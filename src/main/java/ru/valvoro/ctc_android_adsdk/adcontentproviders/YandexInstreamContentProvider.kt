/*
 * Loads Yandex instream ads for a page and wraps the resulting inroll queue together with the
 * request parameters. getData builds a request configuration from pageId, the optional categoryId
 * and params. It loads that configuration through the loadAd extension on the main dispatcher and
 * packages the outcome in DataWrapper. Metadata comes from a lazily created YandexInstreamView.
 */
package ru.valvoro.ctc_android_adsdk.adcontentproviders

import android.content.Context
import com.yandex.mobile.ads.instream.InstreamAdBreakQueue
import com.yandex.mobile.ads.instream.InstreamAdLoader
import com.yandex.mobile.ads.instream.InstreamAdRequestConfiguration
import com.yandex.mobile.ads.instream.inroll.InrollQueueProvider
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import ru.valvoro.ctc_android_adsdk.view.YandexInstreamView
import ru.valvoro.extensions.loadAd
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.adstate.AdMeta

class YandexInstreamContentProvider(val pageId: String, val categoryId: String?, val params: Map<String, String>, val context: Context) : AdContentProvider
{
    companion object {
        fun create(pageId: String, categoryId: String?, params: Map<String, String>,
                   context: Context) =
            try {
                YandexInstreamContentProvider(pageId, categoryId, params, context)
            } catch (e: Exception) { null }
    }

    // A null queue means the load returned nothing or threw. params are carried along in both
    // cases.
    data class DataWrapper(val data: InstreamAdBreakQueue?, val params: Map<String, String>)
    {
    }
    private val view: YandexInstreamView by lazy { YandexInstreamView(context) }
    override fun adView(): YandexInstreamView {
        return view
    }

    override suspend fun getMeta(): Deferred<AdMeta> {
        return GlobalScope.async(Dispatchers.Main) { adView().getMeta() }
    }

    override suspend fun getData(): Deferred<Any?> {
        return GlobalScope.async(Dispatchers.Main) {
            val adLoader = InstreamAdLoader(context)

            val builder =
                InstreamAdRequestConfiguration.Builder(pageId).setParameters(params)

            // The category is set only when one is given; a null categoryId skips the call.
            categoryId?.let {
                builder.setCategoryId(it)
            }

            val configuration = builder.build()

            // Failures during loading or queue creation are printed and turned into an empty
            // wrapper, so a failed load does not fail the Deferred.
            try {
                loadAd(adLoader, context, configuration)?.let {
                    DataWrapper(InrollQueueProvider(context, it).queue, params)
                } ?: DataWrapper(null, params)
            } catch (e: Exception) {
                e.printStackTrace()
                DataWrapper(null, params)
            }

        }
    }
}
