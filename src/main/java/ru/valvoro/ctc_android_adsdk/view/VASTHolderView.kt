/*
 * Holds a VAST response, prepares its creatives through AdPrepareUseCase and plays them one after
 * another inside this layout. prepare must run first: it creates the use case that almost every
 * other member reads, forwards preparation results to the settings' processing listener, and then
 * runs preparation. play walks the prepared creatives, swaps each into the layout on the main
 * thread and draws its time from a shared budget. Creative events reach this holder's listeners
 * through delegateEvents and multicast. release cancels the job that every coroutine launched here
 * belongs to.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.mraid.MraidView
import ru.valvoro.ctc_android_adsdk.useCases.AdPrepareResult
import ru.valvoro.ctc_android_adsdk.useCases.AdPrepareUseCase
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.AdMeta
import ru.valvoro.interfaces.adstate.NoBannerMeta
import ru.valvoro.interfaces.adstate.VastAdMeta
import ru.valvoro.models.Ad
import ru.valvoro.models.AdViewState
import ru.valvoro.models.Extension
import ru.valvoro.models.FileType
import ru.valvoro.models.VAST
import tv.valvoro.ads.listeners.AdViewListener
import tv.valvoro.ads.utils.measureAdLoadingTime

class VASTHolderView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr), AdView, CoroutineScope {

  override val multicast = MulticastDelegate()

  // As a SupervisorJob, a failing child coroutine does not cancel its siblings; cancelling it in
  // release ends every coroutine launched on this holder.
  private val job = SupervisorJob()
  private var vast: VAST? = null
  private var settings: VastSettings? = null
  private var currentCreative: AdView? = null
  // Starts as Playing and is changed only to Stopped, when a creative stops in launchVideo.
  private val _state = MutableStateFlow<AdViewState>(AdViewState.Playing)

  // Forwards creative events to this holder's listeners
  private val delegateEvents = object : AdViewListener() {
    override fun onAdStart(view: AdView) {
      multicast { it.onAdStart(view) }
    }

    override fun onAdFirstQuartile(view: AdView) {
      multicast { it.onAdFirstQuartile(view) }
    }

    override fun onAdMidpoint(view: AdView) {
      multicast { it.onAdMidpoint(view) }
    }

    override fun onAdThirdQuartile(view: AdView) {
      multicast { it.onAdThirdQuartile(view) }
    }

    override fun onAdError(view: AdView) {
      multicast { it.onAdError(view) }
    }

    override fun onAdFinished(view: AdView) {
      multicast { it.onAdFinished(view) }
    }
  }

  // A var because launchVideo replaces it with the current creative's flow, so a reader that
  // fetched it earlier keeps the holder's own flow.
  override var state: StateFlow<AdViewState> = _state.asStateFlow()

  // Refers only to the latest creative's state collector; stopAd and release cancel it.
  private var collectorJob: Job? = null

  // Coroutines launched without a dispatcher run on the main thread and end when job is cancelled.
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + job

  init {
    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
  }

  // Assigned only in prepare; reading it earlier, or after prepare returned early, throws
  // UninitializedPropertyAccessException.
  private lateinit var adPrepareUseCase: AdPrepareUseCase

  // One meta per ad: NoBannerMeta unless the first creative has a supported media file
  private val vastMetas: Deferred<List<AdMeta>> by lazy {
    // Created on the first access to vastMetas and runs in this scope, suspending until the use
    // case's vastAds are ready.
    async {
      adPrepareUseCase.vastAds.await()
        .map {
          when {
            // A null ad, an ad with no creative, or no media file whose type is both
            // supported and listed in settings.fileTypes all yield NoBannerMeta. With settings
            // null the contains check is never true, so every ad is NoBannerMeta.
            it == null ||
                it.creatives?.firstOrNull()
                  ?.mediaFiles
                  ?.firstOrNull { mediaFile ->
                    mediaFile.fileType != FileType.NOT_SUPPORTED &&
                        settings?.fileTypes?.contains(mediaFile.fileType) == true
                  } == null -> NoBannerMeta
            else -> {
              // Uses the value of the first Exclusive extension, or false if there is none; for
              // example [Exclusive(true), Exclusive(false)] gives VastAdMeta(true).
              VastAdMeta(
                it.extensions.filterIsInstance<Extension.Exclusive>().firstOrNull()?.value ?: false
              )
            }
          }
        }
    }
  }

  // For example [NoBannerMeta, VastAdMeta(false)] gives VastAdMeta(false); an empty list, or one
  // holding only NoBannerMeta, gives NoBannerMeta.
  private val metaPromise by lazy { async { vastMetas.await().firstOrNull { it !is NoBannerMeta } ?: NoBannerMeta } }

  // The first call starts both lazy deferreds, so prepare must already have created the use case.
  suspend fun getMeta(): AdMeta {
    return metaPromise.await()
  }


  override fun release() {
    // Cancelled first so the Stopped handler in launchVideo does not run for a creative that is
    // being released.
    collectorJob?.cancel()
    // Creatives are released on the main thread because they are views; then the scope is
    // cancelled, which ends the state collector launched in prepare.
    launch(Dispatchers.Main) {
      adPrepareUseCase.creatives.forEach { it.adView.release() }
      job.cancel()
    }
  }

  override suspend fun stopAd() {
    // Stops every prepared creative, not just the current one, with no onEndPlayingAd call, since
    // the collector is cancelled first.
    collectorJob?.cancel()
    adPrepareUseCase.creatives.forEach { it.adView.stopAd() }
  }

  override suspend fun prepare(vast: Any?, settings: AdSettings?) {
    // Any argument that is not a VAST makes this cast throw.
    this.vast = vast as VAST
    // If settings are not VastSettings, prepare returns here and the use case is never created.
    this.settings = settings as? VastSettings ?: return
    adPrepareUseCase =
      AdPrepareUseCase(
        vast,
        settings,
        context,
        delegateEvents
      )

    // Collection runs for the lifetime of this scope and is not tied to collectorJob, so stopAd
    // does not stop it; release ends it by cancelling the scope.
    launch(Dispatchers.Default) {
      // Each preparation result goes to at most one listener callback; AdError is reported to this
      // holder's listeners with the holder as the view.
      adPrepareUseCase.state.collect { result ->
        when (result) {
          is AdPrepareResult.EndProcessingAd -> {
            settings.vastProcessingListener?.onEndProcessingAd(result.adData)
          }
          is AdPrepareResult.ErrorWhileUnwrap -> {
            settings.vastProcessingListener?.onGotErrorWhileUnwrap(
              result.adData,
              result.exception
            )
          }
          is AdPrepareResult.GotWrapperAd -> {
            settings.vastProcessingListener?.onGotWrapperAd(result.adData)
          }
          is AdPrepareResult.NoBannerWhileUnwrap -> {
            settings.vastProcessingListener?.onGotNoBannerWhileUnwrap(result.adData)
          }
          is AdPrepareResult.Empty -> {
          }
          is AdPrepareResult.AdError -> {
            multicast { it.onAdError(this@VASTHolderView) }
          }
          else -> Unit
        }
      }
    }
    adPrepareUseCase.prepareAd()
  }


  override suspend fun getAdDuration(): Int {
    // The current creative comes first, then the first prepared one, then 0; before play this is
    // the first creative's duration.
    return (currentCreative ?: adPrepareUseCase.creatives.firstOrNull()?.adView)?.getAdDuration() ?: 0
  }

  override suspend fun getVastURL(): String? {
    // Unlike getAdDuration, this also falls back to the first creative when the current one
    // returns null.
    return currentCreative?.getVastURL() ?: adPrepareUseCase.creatives.firstOrNull()?.adView?.getVastURL()
  }

  override suspend fun getCreativeURL(): String? {
    return currentCreative?.getCreativeURL()
      ?: adPrepareUseCase.creatives.firstOrNull()?.adView?.getCreativeURL()
  }

  override suspend fun getCreativeMimetype(): String? {
    return currentCreative?.getCreativeMimetype()
      ?: adPrepareUseCase.creatives.firstOrNull()?.adView?.getCreativeMimetype()
  }

  override suspend fun getCreativeBannerId(): String? {
    return currentCreative?.getCreativeBannerId()
      ?: adPrepareUseCase.creatives.firstOrNull()?.adView?.getCreativeBannerId()
  }

  // Plays creatives in order, skipping those longer than the remaining ad time
  override suspend fun play(duration: Long) {
    // For example, with 30000 and creatives of 15000, 20000 and 10000: the first plays and, if the
    // measured time is 15500, 14500 is left; the second is skipped and the third plays.
    var adMsecLeft = duration
    coroutineScope {
      adPrepareUseCase.creatives.forEach { (adView, ad) ->
        currentCreative = adView
        if (adMsecLeft < adView.getAdDuration()) {
          return@forEach
        }
        // The value returned by measureAdLoadingTime for this block is subtracted from the
        // remaining budget.
        adMsecLeft -= measureAdLoadingTime {
          adView.beginCaching()
          launchVideo(ad, adView, adMsecLeft)
        }
      }
    }
  }

  // Does nothing here; play calls beginCaching on each creative instead.
  override fun beginCaching() {}

  override suspend fun getAllViews(): List<AdView> {
    return adPrepareUseCase.creatives.map { it.adView }
  }

  private suspend fun launchVideo(
    ad: Ad.InLine,
    adView: AdView,
    adMsecLeft: Long
  ) = withContext(Dispatchers.Main) {
    // Only these three view types are swapped into the layout; any other AdView is played without
    // being added.
    when (adView) {
      is VASTVideoView -> {
        removeAllViews()
        addView(adView)
      }
      is MraidView -> {
        removeAllViews()
        addView(adView)
      }
      is VPaidView -> {
        removeAllViews()
        addView(adView)
      }
    }
    state = adView.state
    settings?.vastProcessingListener?.onStartPlayingAd(
      adPrepareUseCase.mapAdToAdData(ad, settings?.sessionId)
    )
    // The creative receives the whole remaining budget, not its own duration.
    adView.play(adMsecLeft)
    // Launched in this holder's scope on the main thread, replacing the reference to any earlier
    // collector.
    collectorJob = launch {
      adView.state.collect {
        when (it) {
          is AdViewState.Stopped -> {
            settings?.vastProcessingListener?.onEndPlayingAd(
              adPrepareUseCase.mapAdToAdData(ad, settings?.sessionId)
            )
            // The creative is released and its own collector cancelled before the holder reports
            // Stopped.
            adView.release()
            collectorJob?.cancel()
            _state.value = AdViewState.Stopped
          }
          is AdViewState.KeyClicked -> {
            // Key presses from the creative go straight to this holder's listeners.
            multicast { listener -> listener.onKeyPressed(it.keyCode, it.event) }
          }
          else -> {}
        }
      }
    }
  }
}
