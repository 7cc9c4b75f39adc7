/*
 * Exposes an already parsed VAST model and a lazily created holder view as an ad content provider.
 * Metadata is read from the view on the main dispatcher, while data just hands back the stored
 * model.
 */
package ru.valvoro.ctc_android_adsdk.adcontentproviders

import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.valvoro.ctc_android_adsdk.view.VASTHolderView
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.models.VAST

class VASTContentProvider(private val url: String, private val vast: VAST, private val context: Context) : AdContentProvider
{
    companion object {
        fun create(url: String, vast: VAST, context: Context): VASTContentProvider {
            return VASTContentProvider(url, vast, context)
        }
    }
    private val view: VASTHolderView by lazy {
        VASTHolderView(context)
    }

    override fun adView(): VASTHolderView = view

    // coroutineScope waits for its child, so the returned Deferred has already completed.
    override suspend fun getMeta(): Deferred<AdMeta> = coroutineScope { async(Dispatchers.Main) { adView().getMeta() } }

    override suspend fun getData(): Deferred<Any?> = coroutineScope { async { vast } }
}
