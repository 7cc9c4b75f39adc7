/*
 * Wraps MRAID ad markup as an ad content provider. Construction rejects the markup unless it
 * references mraid.js or contains a script tag. The view is built lazily on first use, and
 * metadata and data are both produced asynchronously.
 */
package ru.valvoro.ctc_android_adsdk.adcontentproviders

import android.content.Context
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import ru.valvoro.ctc_android_adsdk.mraid.MraidData
import ru.valvoro.ctc_android_adsdk.mraid.MraidView
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.adstate.AdMeta

class MraidContentProvider(private val initData: String, val context: Context) : AdContentProvider {
    companion object {
        /**
         * Turns the constructor's rejection into null, so callers check the result instead of
         * catching. For example, "<div>ad</div>" gives null.
         */
        fun create(initData: String, context: Context): MraidContentProvider? {
            return try {
                MraidContentProvider(initData, context)
            } catch (e: Exception) {
                null
            }
        }
    }

    init {
        // Only markup that loads mraid.js or carries a script is accepted
        if(!(initData.contains("mraid.js") || initData.contains("<script"))) {
            throw Exception()
        }
    }

    private val mraidView: MraidView by lazy { MraidView(context) }

    override fun adView():
            MraidView = mraidView

    /**
     * Starts on GlobalScope, so the work outlives the calling coroutine. The first call may be
     * what creates the view.
     */
    override suspend fun getMeta(): Deferred<AdMeta> = GlobalScope.async {adView().getMeta()}

    override suspend fun getData(): Deferred<Any?> = GlobalScope.async { MraidData(initData, "", null) }
}
