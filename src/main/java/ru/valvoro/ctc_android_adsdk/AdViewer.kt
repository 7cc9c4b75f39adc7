/*
 * Loads one ad block and plays it inside a host view group. Each constructor stores a suspend
 * loader in preprocessDeferred that, within 5 seconds, builds an AdContentProvider (VAST, MRAID or
 * Yandex instream) or yields null. Nothing loads until a suspend method calls prepareAd, which
 * awaits one shared lazy Deferred that runs the loader, creates and prepares the AdView on the
 * main thread, updates the slot length and sets state, falling back to NoBannerMeta. playAd then
 * attaches the view, plays it under a timeout and detaches it in a finally block, while the
 * getters read from the prepared view.
 */
package ru.valvoro.ctc_android_adsdk

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adcontentproviders.MraidContentProvider
import ru.valvoro.ctc_android_adsdk.adcontentproviders.VASTContentProvider
import ru.valvoro.ctc_android_adsdk.adcontentproviders.YandexInstreamContentProvider
import ru.valvoro.ctc_android_adsdk.network.NetworkManager
import ru.valvoro.extensions.atXPath
import ru.valvoro.extensions.clearEmptyParams
import ru.valvoro.extensions.VAST
import ru.valvoro.extensions.prepareUrlWithParams
import ru.valvoro.extensions.toXmlDocument
import ru.valvoro.models.AdViewState
import ru.valvoro.models.ErrorTracking
import ru.valvoro.models.VAST
import ru.valvoro.interfaces.AdContentProvider
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.NoBannerMeta
import tv.valvoro.ads.entries.AdData
import tv.valvoro.ads.listeners.AdViewListener

/**
 * Acts as its own coroutine scope, so the preparation Deferred and the playback collector are
 * launched as children of its SupervisorJob.
 */
class AdViewer : CoroutineScope {
    internal lateinit var adSettings: AdSettings

    /**
     * Слушатель плеера
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var adViewListeners: AdViewListener? = null

    /**
     * Состояние баннера
     */
    private var state: AdMeta? = null

    /**
     * Set by the constructor that was used; returns null on timeout, failure or a nobanner reply,
     * which later leaves state as NoBannerMeta.
     */
    internal lateinit var preprocessDeferred: suspend () -> AdContentProvider?
    private var collectorJob: Job? = null
    private var contentProvider: AdContentProvider? = null
    /**
     * Created from contentProvider during preparation, on the main thread; stays null when no
     * provider was built.
     */
    private var view: AdView? = null

    /**
     * Обработчик событий view
     */
    internal val adViewListenerAdapter = object : AdViewListener() {
        // Each callback forwards the view event to the public listener if one is set; the adapter
        // is registered on the view's multicast during preparation.
        override fun onAdStart(view: AdView) {
            adViewListeners?.onAdStart(view)
        }

        override fun onAdFirstQuartile(view: AdView) {
            adViewListeners?.onAdFirstQuartile(view)
        }

        override fun onAdMidpoint(view: AdView) {
            adViewListeners?.onAdMidpoint(view)
        }

        override fun onAdThirdQuartile(view: AdView) {
            adViewListeners?.onAdThirdQuartile(view)
        }

        override fun onAdFinished(view: AdView) {
            adViewListeners?.onAdFinished(view)
        }

        override fun onAdError(view: AdView) {
            adViewListeners?.onAdError(view)
        }

        override fun onKeyPressed(keyCode: Int, event: KeyEvent?) {
            adViewListeners?.onKeyPressed(keyCode, event)
        }
    }

    /**
     * Ссылка
     */
    private lateinit var preparedUrl: String

    /**
     * Инициализация с помощью VAST-ссылки
     */
    constructor(
        adSettings: AdSettings,
        url: String
    ) {
        this.adSettings = adSettings
        // Appends slot-length parameters from the current slot length in seconds and drops empty
        // query parameters; the resulting URL is reused for the request, VAST parsing and error
        // reports.
        preparedUrl = url.prepareUrlWithParams(adSettings.slotLengthInterface.currentSlotLengthSec)
            .clearEmptyParams()
        // Reads context, so adSettings.inlineView must already return a view at this point or the
        // getter throws; a confirmation that is already set is kept.
        adSettings.adShowConfirmation =
            adSettings.adShowConfirmation ?: getDefaultImplementation(context)
        preprocessDeferred = {
            withTimeoutOrNull(5000) {
                try {
                    val data = NetworkManager.getData(preparedUrl, adSettings.httpClientSettings).await()
                    val vast = data.toXmlDocument()
                    when {
                        // A nobanner reply is reported to the processing listener and gives no
                        // provider.
                        vast.atXPath("nobanner") != null -> {
                            adSettings.adProcessingListener?.onEndProcessingAd(
                                AdData(isNoBanner = true)
                            )
                            return@withTimeoutOrNull null
                        }
                    }
                    // A reply with no VAST element is treated as MRAID markup.
                    when (val vastData = vast.VAST) {
                        null -> MraidContentProvider.create(data, context)
                        else -> {
                            val vastObj = VAST.createFromXml(
                                preparedUrl,
                                vastData,
                                adSettings.httpClientSettings?.allowedAdvertDomains ?: listOf()
                            )
                            // An empty pod list is reported through NetworkManager.error with the
                            // VAST's error entries, but the code still goes on to try the VAST
                            // provider.
                            if (vastObj.pods.isEmpty()) {
                                NetworkManager.error(
                                    ErrorTracking.EmptyVastError(),
                                    vastObj.errors,
                                    adSettings.httpClientSettings
                                )
                            }
                            // If no VAST provider can be built, the same raw reply is tried as
                            // MRAID.
                            VASTContentProvider.create(preparedUrl, vastObj, context)
                                ?: MraidContentProvider.create(data, context)
                        }
                    }
                } catch (e: Exception) {
                    // Any network or parsing exception is reported with the URL and yields no
                    // provider.
                    adSettings.adsBlockListener?.onAdRequestError(preparedUrl, e)
                    null
                }
            }
        }
    }

    /**
     * Инициализация с помощью параметров запроса к ресурсу Yandex
     */
    constructor(
        adSettings: AdSettings,
        pageId: String,
        categoryId: String?,
        params: Map<String, String>
    ) {
        this.adSettings = adSettings
        adSettings.adShowConfirmation =
            adSettings.adShowConfirmation ?: getDefaultImplementation(context)
        preprocessDeferred = {
            withTimeoutOrNull(5000) {
                try {
                    // The provider is built straight from the page and category ids; on failure
                    // those ids are reported in place of a URL.
                    YandexInstreamContentProvider.create(pageId, categoryId, params, context)
                } catch (e: Exception) {
                    adSettings.adsBlockListener?.onAdRequestError(
                        "pageId:$pageId; categoryId:$categoryId",
                        e
                    )
                    null
                }
            }
        }
    }

    fun setState(state: AdMeta?) {
        this.state = state
    }

    /**
     * Проигрывание рекламы
     */
    suspend fun playAd(adMsecLeft: Long) {
        try {
            prepareAd()
            // Both must have been set by preparation; an IllegalStateException here is caught
            // below and only printed, and the finally block still removes the view.
            val state = this.state ?: throw IllegalStateException()
            val view = this.view ?: throw IllegalStateException()
            if (state !is NoBannerMeta) {
                val inlineView = adSettings.inlineView.invoke()

                // Attaching and starting the view run on the main thread; a null inline view
                // leaves the view unattached but still played.
                withContext(Dispatchers.Main) {
                    inlineView?.addView(view as View)
                    try {
                        // The collector launched below is a child of this timeout scope, so
                        // withTimeout waits for it: a Stopped state cancels it and ends the block
                        // early, otherwise the timeout fires after adMsecLeft ms.
                        withTimeout(adMsecLeft) {
                            view.play(adMsecLeft)

                            collectorJob = launch {
                                view.state.collect {
                                    when (it) {
                                        is AdViewState.Stopped -> {
                                            this@AdViewer.collectorJob?.cancel()
                                        }

                                        is AdViewState.KeyClicked -> {

                                        }

                                        is AdViewState.Playing -> {

                                        }

                                        else -> {}
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Reached on timeout or any other failure during play; the listener is
                        // told and the view is stopped.
                        adViewListeners?.onAdTimeout(view)
                        view.stopAd()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs even when preparation or playback throws.
            withContext(Dispatchers.Main) {
                removeView()
            }
        }
    }

    /**
     * Разворачивание рекламы
     */
    suspend fun prepareAd() {
        // Every caller shares one Deferred, so loading runs once; a failure in it is rethrown to
        // every later caller.
        prepareAdDeferred.await()
    }

    /**
     * Получение списка рекламных элементов
     */
    suspend fun getAllViews(): List<AdItem> {
        prepareAd()
        // A missing or timed-out ad gives an empty list rather than an exception.
        if (state == NoBannerMeta) {
            return listOf()
        } else {
            val view = view ?: throw IllegalStateException()
            return view.getAllViews() ?: throw IllegalStateException()
        }
    }

    /**
     * Проверка на наличие рекламных элементов
     */
    suspend fun isEmpty(): Boolean {
        prepareAd()
        // True when nothing was loaded, the loader timed out, or the provider returned no meta.
        return state == NoBannerMeta
    }

    /**
     * Прерывание проигрывания текущего баннера
     */
    suspend fun stopAd() {
        // Cancelling the collector first lets the timeout block in a running playAd finish at
        // once.
        collectorJob?.cancel()
        withContext(Dispatchers.Main) {
            this@AdViewer.view?.stopAd()
        }
    }

    private val context: Context
        get() {
            // Looked up on each access; throws when inlineView returns null.
            return adSettings.inlineView.invoke()?.context ?: throw Throwable("You must specify a view to display ads")
        }

    private fun getDefaultImplementation(context: Context): AdShowConfirmation {
        // Shows a two-button dialog and passes true to callback for the positive button and false
        // for the negative one.
        return { callback ->
            AlertDialog.Builder(context)
                .setTitle(R.string.go_to_ad_site)
                .setPositiveButton(R.string.ad_dialog_positive) { _, _ ->
                    callback(true)
                }
                .setNegativeButton(R.string.ad_dialog_negative) { _, _ ->
                    callback(false)
                }.create().show()
        }
    }

    private val job = SupervisorJob()
    /**
     * The IO dispatcher plus a supervisor job, so a failing child does not cancel other coroutines
     * of this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Lazy, so the async block starts on the first access through prepareAd and is never repeated.
     */
    private val prepareAdDeferred by lazy {
        async {
            withContext(Dispatchers.IO) {
                try {
                    // A listener failure is printed and does not stop loading.
                    adSettings.adsBlockListener?.onAdRequest(
                        AdData(
                            vastLoadUrl = this@AdViewer.preparedUrl
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            contentProvider = this@AdViewer.preprocessDeferred()
            // Provider data and meta are Deferreds awaited in order; with no provider both stay
            // null.
            val data = contentProvider?.getData()?.await()
            withContext(Dispatchers.Main) {
                view = contentProvider?.adView()
                // The adapter is added before prepare so that events raised from then on reach
                // adViewListeners.
                view?.multicast?.addDelegate(adViewListenerAdapter)
                view?.prepare(data, adSettings)
            }
            // Converts the duration from milliseconds to whole seconds, e.g. 30500 ms gives 30;
            // with no view it gives 0.
            adSettings.slotLengthInterface.updateSlotLength((view?.getAdDuration() ?: 0) / 1000L)
            // Assigned last, so state is non-null only after the view has been prepared.
            state = contentProvider?.getMeta()?.await() ?: NoBannerMeta
        }
    }

    private suspend fun removeView() {
        // Captured before the context switch; a view with no parent is left as it is.
        val localView = view as? View
        withContext(Dispatchers.Main) {
            (localView?.parent as? ViewGroup)?.removeView(localView)
        }
    }

    /**
     * Длительность ролика
     */
    suspend fun getAdDuration(): Int {
        // Zero when no view was created.
        prepareAd()
        return view?.getAdDuration() ?: 0
    }

    /**
     * Ссылка на VAST
     */
    suspend fun getVastURL(): String? {
        // Null when no view was created, as for the other getters below.
        prepareAd()
        return view?.getVastURL()
    }

    /**
     * Ссылка на видеофайл
     */
    suspend fun getCreativeURL(): String? {
        prepareAd()
        return view?.getCreativeURL()
    }

    /**
     * MIME-тип видеофайла
     */
    suspend fun getCreativeMimetype(): String? {
        prepareAd()
        return view?.getCreativeMimetype()
    }

    /**
     * ID рекламной позиции, в рамках которой баннер был получен с сервера
     */
    suspend fun getBannerId(): String? {
        prepareAd()
        return view?.getCreativeBannerId()
    }

    companion object
}
