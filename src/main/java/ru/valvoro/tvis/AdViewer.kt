package ru.valvoro.tvis

import android.app.AlertDialog
import android.content.Context
import android.view.ViewGroup
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.valvoro.tvis.adstate.NoBannerMeta
import ru.valvoro.tvis.extensions.toXml
import ru.valvoro.tvis.interfaces.AdContentProvider
import ru.valvoro.tvis.network.NetworkManager
import ru.valvoro.tvis.providers.VASTContentProvider
import ru.valvoro.tvis.settings.ComplexSettings
import ru.valvoro.tvis.views.AdViewListener
import ru.valvoro.tvis.views.TvisContainerView
import ru.valvoro.tvis.views.VASTHolderView

/**
 * [AdViewer] is the entry class for creation and managing of ad display.
 *
 *
 * Usage:
 * ```
 * val viewer = AdViewer(adSettings, url, adDelegate)
 * ```
 *
 * where [adSettings] configures the ad and the view container in which it is displayed,
 * [url] is a valid VAST redirect link, and [adDelegate] receives AdViewer callbacks.
 *
 * To prepare resources (download ad data and create view without displaying it), you can optionally call [prepareAd] method:
 * ```
 * viewer.prepareAd()
 * ```
 *
 * To actually play ad, simply call [playAd] method:
 * ```
 * viewer.playAd()
 * ```
 *
 * To cancel ad display and clear all related resources call [cancel] method of [AdViewer].
 *
 * @see AdViewListener
 *
 * @constructor Creates [AdViewer] configuration.
 *
 * @param adSettings Configures [AdViewer] according to settings defined in [ComplexSettings] and [AdView] params
 * @param url A valid VAST redirect link.
 * @param adDelegate Listener for ad state changes.
 */
class AdViewer internal constructor(adSettings: ComplexSettings,
                                    url: String,
                                    internal var adDelegate: AdViewListener?) : CoroutineScope {

    private var adSettings = adSettings

    /**
     * SupervisorJob keeps one failed child (e.g. the load) from cancelling the other deferreds on
     * this scope.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    init {
        // Reads context, which throws if the inline view has no context, so construction fails
        // without a usable view.
        this.adSettings.adShowConfirmation = this.adSettings.adShowConfirmation ?: getDefaultImplementation(context)
    }

    private lateinit var preprocessDeferred: Deferred<AdContentProvider?>

    /**
     * Starts loading eagerly at construction, unlike the lazy stages below. A timeout yields a
     * null provider, which every later stage treats as "no ad".
     */
    init {
        // Loads the VAST response and builds the content provider; gives up after 5 seconds
        preprocessDeferred = async {
            withTimeoutOrNull(5_000) {
                val result = NetworkManager.getData(url, adSettings.forceHttps, adSettings.userAgent).await()
                VASTContentProvider.create(result.body.toXml(), context)
            }
        }
    }

    /**
     * A null provider or null data passes through as null rather than failing.
     */
    private val dataDeferred by lazy {
        async {
            val contentProvider = preprocessDeferred.await()
            contentProvider?.getData()?.await()
        }
    }

    /**
     * The delegate is added before prepare so it receives callbacks fired during preparation.
     */
    private val viewDeferred by lazy {
        async {
            val data = dataDeferred.await()
            val contentProvider = preprocessDeferred.await()
            val adView = contentProvider?.adView()
            adDelegate?.run {
                adView?.multicast?.addDelegate(this)
            }

            withContext(Dispatchers.Main) {
                adView?.prepare(data, adSettings)
            }

            adView
        }
    }

    /**
     * Runs on the main thread because it awaits the view, which is prepared there. A missing
     * content provider or meta yields NoBannerMeta, so callers never get null here.
     */
    private val prepareDeferred by lazy {
        async(Dispatchers.Main) {
            val adView = viewDeferred.await()
            preprocessDeferred.await()?.getMeta()?.await() ?: NoBannerMeta
        }
    }

    /**
     * Lazy, so the whole chain (load, data, view, meta) starts on first access and repeated playAd
     * calls share one Deferred and one playback.
     */
    private val playDeferred by lazy {
        async {
            try {
                val meta = prepareDeferred.await()
                // The cast happens inside try, so a null or non-VASTHolderView view is reported
                // through gotErrorWhilePlay instead of escaping.
                val adView = viewDeferred.await() as VASTHolderView

                if (meta is NoBannerMeta) {
                    return@async null
                } else {
                    withContext(Dispatchers.Main) {
                        (adSettings.inlineView() as TvisContainerView).addView(adView)
                    }

                    adView.play()
                }
            } catch (e: Exception) {
                adSettings.vastProcessingListener?.gotErrorWhilePlay(e)
            } finally {
                // The view is detached whether play finished, failed or returned early for
                // NoBannerMeta.
                withContext(Dispatchers.Main) {
                    removeView()
                }
            }
        }
    }

    /**
     * Play ad individually from any stage: downloading, preparation, pending or playing
     */
    fun playAd() = playDeferred

    /**
     * Returns the shared Deferred; awaiting it gives the meta or NoBannerMeta.
     */
    fun prepareAd() = prepareDeferred

    /**
     * Cancels view creation if it is still in progress, otherwise releases the created view.
     */
    suspend fun cancel() = coroutineScope {
        when {
            // Cancelling viewDeferred does not cancel preprocessDeferred or dataDeferred, which
            // keep running on the job. Touching viewDeferred here also starts it if it was never
            // accessed.
            !viewDeferred.isCompleted -> viewDeferred.cancel()
            else -> viewDeferred.await()?.release()
        }
    }

    private val context
        get() = (adSettings.inlineView() as TvisContainerView).context ?: throw Throwable("You must specify a view to display ads")

    private fun getDefaultImplementation(context: Context) =
        { didPlayAdActionBlock: ActionBlock ->
            AlertDialog.Builder(context).setTitle(R.string.go_to_ad_site)
                    .setPositiveButton(R.string.ad_dialog_positive) { _, _ -> didPlayAdActionBlock(true) }
                    .setNegativeButton(R.string.ad_dialog_negative) { _, _ -> didPlayAdActionBlock(false) }
                    .create().show()
        }

    /**
     * Suspends until the view is created, so calling it before prepareAd or playAd starts view
     * creation.
     */
    suspend fun setMediaPlayHead(playHead: Long) {
        val adView = viewDeferred.await()
        adView?.setMediaPlayHead(playHead)
    }

    companion object {
    }

    /**
     * Does nothing if view creation produced null (no provider, or the load timed out).
     */
    private suspend fun removeView() {
        val adView = viewDeferred.await() as VASTHolderView?
        withContext(Dispatchers.Main) {
            (adView?.parent as? ViewGroup)?.removeView(adView)
        }
    }
}
