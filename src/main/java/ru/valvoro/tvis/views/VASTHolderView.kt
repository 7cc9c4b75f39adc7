/*
 * Hosts a VAST ad as an Android FrameLayout. prepare stores the parsed VAST and the settings, and
 * a chain of lazy stages (vastAds, then vastMetas or prepareAd, then playPromise) resolves
 * wrappers over the network, classifies the result and builds one VPaid view per VPAID non-linear
 * creative. Each lazy stage is a Deferred started in this view's coroutine scope on first access,
 * so prepare must run before getMeta, play, setMediaPlayHead or the callbacks touch them. VPaid
 * views report back through the AdViewListener overrides, which forward to this view's own
 * multicast listeners and to the settings' processing listener, tagging every report with one
 * session id.
 */
package ru.valvoro.tvis.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import java.util.HashMap
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.tvis.adstate.NoBannerMeta
import ru.valvoro.tvis.adstate.VastAdMeta
import ru.valvoro.tvis.extensions.DelayedArray
import ru.valvoro.tvis.extensions.MulticastDelegate
import ru.valvoro.tvis.extensions.delayed
import ru.valvoro.tvis.extensions.VAST
import ru.valvoro.tvis.extensions.prepareUrl
import ru.valvoro.tvis.extensions.toXmlDocument
import ru.valvoro.tvis.interfaces.AdView
import ru.valvoro.tvis.models.Ad
import ru.valvoro.models.ErrorTracking.CouldNotFindNonLinearResourceWithSupportedType
import ru.valvoro.tvis.models.Creative
import ru.valvoro.models.ErrorTracking.EmptyVastError
import ru.valvoro.tvis.models.Extension
import ru.valvoro.tvis.models.FileType
import ru.valvoro.models.ErrorTracking.RequestErrorOrTimeout
import ru.valvoro.models.ErrorTracking.UnableFetchNonLinearAds
import ru.valvoro.tvis.models.VAST
import ru.valvoro.tvis.models.VPaidModel
import ru.valvoro.models.ErrorTracking.VastValidationError
import ru.valvoro.models.ErrorTracking.WrapperNestingLimitError
import ru.valvoro.models.ErrorTracking.XmlParsingError
import ru.valvoro.tvis.network.NetworkManager
import ru.valvoro.tvis.pipeAsync
import ru.valvoro.tvis.settings.ComplexSettings
import ru.valvoro.tvis.tracking.ErrorTracker

/**
 * Implements AdView for its own listeners and AdViewListener for the VPaid views it creates; as a
 * CoroutineScope it owns every async stage below.
 */
class VASTHolderView constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(
    context, attrs, defStyleAttr
), AdView, AdViewListener, CoroutineScope {

    /**
     * A supervisor job, so one failing ad coroutine does not cancel the other ads or the scope.
     */
    private val job: CompletableJob = SupervisorJob()

    /**
     * Child coroutines run on the main thread unless they switch with withContext or a dispatcher
     * argument.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    /**
     * Set only by prepare; reading any lazy stage before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vast: VAST
    internal var settings: ComplexSettings? = null

    /**
     * One random id per holder, passed with every processing-listener call so its events can be
     * grouped.
     */
    private val sessionId = UUID.randomUUID().toString()

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override val multicast: MulticastDelegate = MulticastDelegate()

    /**
     * Pods take precedence: when the VAST has any pods, the second element of each pod is used and
     * the top-level ad list is ignored. Each non-null ad is mapped to the Deferred from
     * fetchAdContentAsync.
     */
    internal val vastAds: DelayedArray by lazy {
        val ads = if (vast.pods.isEmpty()) vast.ads.toList() else vast.pods.map { it.second }
        ads.filterNotNull()
            .delayed
            .map {
                fetchAdContentAsync(it as Ad)
            }
    }

    /**
     * Decides per ad whether it can show a banner. Only the first creative counts, and it must be
     * NonLinear with a resource whose type is supported and listed in settings.fileTypes; with
     * null settings no resource qualifies. Example: a linear first creative gives NoBannerMeta
     * even if a later creative is non-linear.
     */
    internal val vastMetas: DelayedArray by lazy {
        vastAds.map { adContentAsync ->
            async {
                // The cast relies on vastAds holding the Deferreds returned by
                // fetchAdContentAsync.
                val ad = (adContentAsync as Deferred<Ad.InLine?>).await()
                val creative = ad?.creatives?.firstOrNull()
                if (ad == null || creative == null) return@async NoBannerMeta
                when (creative) {
                    is Creative.NonLinear -> {
                        val resource = creative.resources.firstOrNull { 
                            (it.fileType != FileType.NOT_SUPPORTED) && (settings?.fileTypes?.contains(it.fileType) == true) 
                        }
                        if (resource == null) {
                            ErrorTracker.trackError(CouldNotFindNonLinearResourceWithSupportedType(), ad.errors)
                            return@async NoBannerMeta
                        }
                        // The first Exclusive extension decides; with none, the ad is not
                        // exclusive.
                        val isExclusive = ad.extensions.filterIsInstance<Extension.Exclusive>().firstOrNull()?.value ?: false
                        return@async VastAdMeta(isExclusive)
                    }
                    else -> {
                        return@async NoBannerMeta
                    }
                }
            }
        }
    }

    /**
     * Falls back to NoBannerMeta when pipeAsync yields null.
     */
    private val metaPromise by lazy {
        async {
            vastMetas.pipeAsync {
                it is NoBannerMeta
            }.await() ?: NoBannerMeta
        }
    }

    /**
     * The first call starts the metaPromise chain, including the network unwrapping of every ad.
     */
    suspend fun getMeta(): AdMeta {
        return metaPromise.await() as AdMeta
    }

    /**
     * Keys are the views created here, in document order. The ad callbacks later look up their
     * InLine ad by view identity, so only views from this map resolve to an ad.
     */
    internal val prepareAd: Deferred<HashMap<AdView, Ad.InLine>> by lazy {
        async {
            // A LinkedHashMap, which is a HashMap subclass, so iteration in playPromise,
            // setMediaPlayHead and release follows insertion order.
            val hashMap: HashMap<AdView, Ad.InLine> = linkedMapOf()
            vastAds.forEach {
                // Ads whose unwrap returned null were already reported there and are skipped.
                val ad = (it as Deferred<Ad.InLine?>).await() ?: return@forEach
                if (ad.creatives.isEmpty()) {
                    ErrorTracker.trackError(EmptyVastError(), ad.errors)
                    return@forEach
                }
                // Every non-linear creative is considered here, not just the first as in
                // vastMetas; other creative types are skipped without a report.
                ad.creatives.forEach { creative ->
                    if (creative is Creative.NonLinear) {
                        if (creative.hasVpaid()) {
                            hashMap[prepareVPaidView(makeVpaidModel(ad, creative))] = ad
                        } else {
                            // A non-linear creative without VPAID is reported to the ad's error
                            // URLs and to this holder's listeners, and the loop goes on with the
                            // next creative.
                            ErrorTracker.trackError(UnableFetchNonLinearAds(), ad.errors)
                            multicast { it.onAdError(this@VASTHolderView) }
                        }
                    }
                }
            }
            hashMap
        }
    }

    /**
     * Plays the prepared views one after another in map order; as a lazy async it runs once, so
     * awaiting it again does not replay them.
     */
    private val playPromise by lazy {
        async {
            prepareAd.await().forEach {
                // The keys are VPaidViews by construction in prepareAd.
                launchVideo(it.value, it.key as VPaidView)
            }
        }
    }

    /**
     * Must run before any lazy stage is read. The cast throws ClassCastException unless a VAST
     * model is passed.
     */
    override fun prepare(vast: Any?, adSettings: ComplexSettings) {
        this.vast = vast as VAST
        settings = adSettings
        // Also configures ErrorTracker with these values; a missing user agent becomes an empty
        // string.
        ErrorTracker.userAgent = adSettings.userAgent ?: ""
        ErrorTracker.forceHttps = settings?.forceHttps ?: false
    }

    suspend fun play() {
        playPromise.await()
    }

    /**
     * Each ad starts at depth 0 with no outer error URLs.
     */
    internal fun fetchAdContentAsync(ad: Ad) : Deferred<Ad.InLine?> {
        return async {
            unwrap(ad, 0)
        }
    }

    /**
     * Resolves wrappers recursively until an InLine ad is reached. Error URLs from each level are
     * registered before any checks, so even a rejected level's URLs are kept. Errors met here go
     * to this ad's own URLs (which hold those of the wrappers around it), or, for an answer with
     * no ad, to those of the wrapper that asked for it; never to another ad's.
     */
    private suspend fun unwrap(ad: Ad?, depth: Int, outerErrors: List<String> = emptyList()) : Ad.InLine? {
        // A null ad, which is a wrapper answer with no ad, falls back to the caller's URLs.
        val errorUrls = ad?.errors ?: outerErrors
        ad?.errors?.let { ErrorTracker.addErrorUrls(it) }
        // Depth 0 is the ad from the original document, so ads at depths 0 through 4 are processed
        // and anything reached at depth 5, an InLine included, is rejected.
        if (depth >= 5) {
            ErrorTracker.trackError(WrapperNestingLimitError(), errorUrls)
            settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad as Ad.Wrapper, WrapperNestingLimitError(), sessionId)
            return null
        }
        return when (ad) {
            is Ad.Wrapper -> {
                settings?.vastProcessingListener?.gotWrapperAd(ad, sessionId)
                // Any failure not handled below is reported as an empty VAST
                try {
                    val url = ad.referenceUri.prepareUrl(this.settings?.valuesForMustaches)

                    // A thrown request error is reported only to the listener, not to the error
                    // URLs, and ends this branch.
                    val response = try {
                        NetworkManager.getData(
                            url,
                            settings?.forceHttps ?: false,
                            settings?.userAgent ?: ""
                        ).await()
                    } catch (e: Exception) {
                        settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad, RequestErrorOrTimeout(), sessionId)
                        return null
                    }

                    // Only status 408 is treated as a request failure here; other statuses go on
                    // to parsing.
                    if (response.code == 408) {
                        ErrorTracker.trackError(RequestErrorOrTimeout(), errorUrls)
                        settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad, RequestErrorOrTimeout(), sessionId)
                        return null
                    }

                    // The body is parsed here only to check that it is XML with a VAST root; the
                    // model is then built again from the raw body below.
                    var vastDocument = try {
                        response.body.toXmlDocument()
                    } catch (e: Exception) {
                        ErrorTracker.trackError(XmlParsingError(), errorUrls)
                        settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad, XmlParsingError(), sessionId)
                        return null
                    }

                    val vastElement = vastDocument.VAST
                    if (vastElement == null) {
                        ErrorTracker.trackError(VastValidationError(), errorUrls)
                        settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad, VastValidationError(), sessionId)
                        return null
                    }

                    // Only the first ad of the answer is followed.
                    val innerAd = VAST.createFromXml(response.body).ads.firstOrNull()
                    if (innerAd != null) {
                        // plusAssign merges this wrapper into the inner ad before the inner ad is
                        // resolved.
                        innerAd += ad
                    } else {
                        settings?.vastProcessingListener?.gotNoBannerWhileUnwrap(ad, sessionId)
                    }
                    // With no inner ad, the next call lands in the else branch and reports
                    // EmptyVastError to this wrapper's URLs passed as outerErrors.
                    unwrap(innerAd, depth + 1, errorUrls)
                } catch (e: Exception) {
                    // Also catches failures thrown by deeper levels, because the recursive call
                    // runs inside this try.
                    ErrorTracker.trackError(EmptyVastError(), errorUrls)
                    settings?.vastProcessingListener?.gotErrorWhileUnwrap(ad, EmptyVastError(), sessionId)
                    null
                }
            }
            is Ad.InLine -> {
                // Reaching an InLine ad ends processing for this ad.
                settings?.vastProcessingListener?.endProcessingAd(ad, sessionId)
                ad
            }
            else -> {
                ErrorTracker.trackError(EmptyVastError(), errorUrls)
                null
            }
        }
    }

    internal fun makeVpaidModel(base: Ad.InLine, creative: Creative.NonLinear): VPaidModel {
        // All resources are passed, including ones whose type is unsupported or absent from
        // settings.fileTypes.
        val params = creative.resources.map { VPaidModel.Params(it.url, it.fileType) }
        return VPaidModel(
            creative.width,
            creative.height,
            creative.scalable,
            creative.adParameters,
            params,
            base.extensions,
            creative.videoClicks.toList(),
            creative.videoClicksTracking.toList(),
            base.impression,
            creative.trackingEvents,
            creative.minSuggestedDuration,
            -1L,
            VPaidModel.ViewMode.NORMAL
        )
    }

    override fun onTvisStart(view: AdView) {
        multicast { it.onTvisStart(view) }
    }

    /**
     * Forwards first, then reports to the processing listener off the main thread. Awaiting
     * prepareAd makes the report wait until every view is built, and a view missing from the map
     * gives a null ad.
     */
    override fun onAdStart(view: AdView) {
        multicast { it.onAdStart(view) }
        // здесь коллбек от VPaid в VASTHolderView, 
        // выписываю событие VAST
        launch(Dispatchers.IO) {
            val line = prepareAd.await()[view]
            settings?.vastProcessingListener?.startPlayingAd(
                line,
                sessionId
            )
        }
    }

    /**
     * Same lookup as onAdStart, reported as the end of play.
     */
    override fun onAdFinished(view: AdView) {
        multicast { it.onAdFinished(view) }
        launch(Dispatchers.IO) {
            val line = prepareAd.await()[view]
            settings?.vastProcessingListener?.endPlayingAd(
                line,
                sessionId
            )
        }
    }

    override fun onTvisFinished(view: AdView) {
        multicast { it.onTvisFinished(view) }
    }

    internal suspend fun prepareVPaidView(model: VPaidModel): VPaidView {
        // Android views are created on the main thread, so construction switches there.
        return withContext(Dispatchers.Main) {
            VPaidView(context).apply {
                multicast.addDelegate(this@VASTHolderView)
                // Without settings, the view is created but not prepared.
                this@VASTHolderView.settings?.let { prepare(model, it) }
            }
        }
    }

    /**
     * Each call removes whatever view the holder showed before, so only the current ad's view
     * stays attached.
     */
    internal suspend fun launchVideo(base: Ad.InLine, view: VPaidView) {
        withContext(Dispatchers.Main) {
            removeAllViews()
            addView(view)
            view.play()
            view.release()
        }
    }

    /**
     * Waits for preparation, then forwards the play head to every prepared view.
     */
    override suspend fun setMediaPlayHead(millis: Long) {
        prepareAd.await().forEach {
            (it.key as VPaidView).setMediaPlayHead(millis)
        }
    }

    /**
     * If preparation has not completed, nothing is released.
     */
    override fun release() {
        launch(Dispatchers.Main) {
            if (!prepareAd.isCompleted) return@launch
            prepareAd.await().forEach {
                (it.key as VPaidView).release()
            }
        }
    }
}
