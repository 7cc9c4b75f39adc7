/*
 * Shows a Yandex inroll ad inside a FrameLayout and exposes it through the AdView contract.
 * prepare() takes one Inroll from the provider data, attaches a playback listener and an ad-break
 * listener, then starts preparing it with a SampleInstreamAdPlayer bound to the inflated
 * PlayerView. The listeners fill in creative metadata, forward events to the VAST settings
 * listeners and the multicast delegate, and drive the prepared and state flows. play() suspends
 * until prepared is true, so callers may invoke it before preparation finishes. Ad-break callbacks
 * run as coroutines on Dispatchers.Main under a SupervisorJob, so one failing child does not
 * cancel the others.
 */
package ru.valvoro.ctc_android_adsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.FrameLayout

import com.google.android.exoplayer2.ui.PlayerView
import com.yandex.mobile.ads.instream.InstreamAdBreakEventListener
import com.yandex.mobile.ads.instream.inroll.Inroll
import com.yandex.mobile.ads.video.playback.VideoAdPlaybackListener
import com.yandex.mobile.ads.video.playback.model.VideoAd

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

import org.json.JSONObject

import ru.valvoro.core.MulticastDelegate
import ru.valvoro.ctc_android_adsdk.R
import ru.valvoro.ctc_android_adsdk.adSettings.AdSettings
import ru.valvoro.ctc_android_adsdk.adSettings.VastSettings
import ru.valvoro.ctc_android_adsdk.adcontentproviders.YandexInstreamContentProvider
import ru.valvoro.ctc_android_adsdk.yandex.SampleInstreamAdPlayer
import ru.valvoro.interfaces.AdView
import ru.valvoro.interfaces.adstate.VastAdMeta
import ru.valvoro.models.AdViewState

import tv.valvoro.ads.entries.AdData

class YandexInstreamView constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AdView, CoroutineScope {

    /**
     * Starts as Playing, so observers see Stopped only after prepare finds nothing, an error,
     * break completion or stopAd sets it.
     */
    private val _state = MutableStateFlow<AdViewState>(AdViewState.Playing)

    /**
     * Gate for play(): every prepare outcome sets it true (no inroll, break prepared with or
     * without an ad, break error, playback error). Nothing here sets it back to false.
     */
    private val prepared = MutableStateFlow(false)

    /**
     * Set to null when the break has no ad or fails, which makes play() report Stopped instead of
     * playing.
     */
    private var inroll: Inroll? = null

    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    override var multicast = MulticastDelegate()
    override val state: StateFlow<AdViewState> = _state.asStateFlow()

    /**
     * Rebuilt from the provider params in prepare; its string form serves as the VAST URL and as
     * vastLoadUrl in every AdData.
     */
    private var params = JSONObject()
    var contentUrl: String? = null
    var contentMimetype: String? = null
    var bannerId: String? = null
    var settings: VastSettings? = null
    var instreamAdPlayer: SampleInstreamAdPlayer? = null
    init {
        LayoutInflater.from(context).inflate(R.layout.view_yandex_instream_v, this, true)
        isFocusable = false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Each key press overwrites the state with KeyClicked until the next state change; the
        // event still goes on to FrameLayout handling.
        _state.value = AdViewState.KeyClicked(keyCode, event)
        return super.onKeyDown(keyCode, event)
    }

    override suspend fun prepare(content: Any?, adSettings: AdSettings?) {
        // as? gives null for any non-VAST settings, and every settings?. call below then does
        // nothing.
        settings = adSettings as? VastSettings
        // Plain cast: non-null content of another type throws ClassCastException.
        val data = content as YandexInstreamContentProvider.DataWrapper?
        try {
            params = JSONObject(data?.params ?: emptyMap<String, Any>())
        } catch (e: Exception) {
            params = JSONObject()
        }
        // poll() takes one entry per prepare call; a non-Inroll entry throws here.
        this.inroll = data?.data?.poll() as Inroll?

        // Nothing to show: report as prepared and stopped right away
        if (inroll == null) {
            prepared.value = true
            _state.value = AdViewState.Stopped
            return
        }

        // These callbacks run directly on the caller's thread, not through launch.
        val listener = object : VideoAdPlaybackListener {
            override fun onAdCompleted(currentAd: VideoAd) = Unit
            // A failing ad both unblocks a waiting play() and reports Stopped.
            override fun onAdError(currentAd: VideoAd) {
                prepared.value = true
                _state.value = AdViewState.Stopped
            }

            override fun onAdPaused(currentAd: VideoAd) = Unit
            override fun onAdPrepared(currentAd: VideoAd) {
                settings?.vastProcessingListener?.onCreativeLoaded(createAdData())
            }

            override fun onAdResumed(currentAd: VideoAd) = Unit
            override fun onAdSkipped(currentAd: VideoAd) {
                settings?.vastTrackingListener?.onSkip()
            }

            override fun onAdStarted(currentAd: VideoAd) {
                // Notifies every registered delegate that this view started showing an ad.
                multicast {
                    it.onAdStart(this@YandexInstreamView)
                }
            }

            override fun onAdStopped(currentAd: VideoAd) = Unit
            override fun onVolumeChanged(currentAd: VideoAd, volume: Float) = Unit

            override fun onImpression(currentAd: VideoAd) = Unit

            override fun onAdClicked(currentAd: VideoAd) {
                settings?.vastTrackingListener?.onGoTo()
            }

        }
        inroll?.setVideoAdPlaybackListener(listener)

        val inrollListener = object : InstreamAdBreakEventListener {
            override fun onInstreamAdBreakPrepared() {
                // Reads the player's current ad; for example a media URL ending in .mp4 gives
                // extension mp4 and, through MimeTypeMap, video/mp4.
                launch {
                    instreamAdPlayer?.currentAd?.let {
                        contentUrl = it.mediaFile.url
                        contentMimetype = getMimeType(contentUrl)
                        bannerId = it.info
                        settings?.vastProcessingListener?.onEndProcessingAd(
                            createAdData()
                        )
                        // Set only after metadata is filled, so play() and createAdData see the
                        // creative fields.
                        prepared.value = true
                    } ?: run {
                        settings?.vastProcessingListener?.onEndProcessingAd(
                            AdData(
                                isNoBanner = true
                            )
                        )
                        // No ad in the break: play() finds no inroll and reports Stopped.
                        inroll = null
                        prepared.value = true
                    }

                }
            }

            // Reports the start of the break with the metadata collected when it was prepared.
            override fun onInstreamAdBreakStarted() {
                launch {
                    settings?.vastProcessingListener?.onStartPlayingAd(
                        createAdData()
                    )
                }
            }

            // The break finishing is what ends the ad for observers; per-ad completion callbacks
            // do nothing.
            override fun onInstreamAdBreakCompleted() {
                launch {
                    settings?.vastProcessingListener?.onEndPlayingAd(
                        createAdData()
                    )
                    _state.value = AdViewState.Stopped
                }
            }

            // The error text is wrapped in an Exception for the unwrap-error callback.
            override fun onInstreamAdBreakError(message: String) {
                launch {
                    settings?.vastProcessingListener?.onGotErrorWhileUnwrap(
                        createAdData(), Exception(message)
                    )
                    _state.value = AdViewState.Stopped
                    // A play() still waiting resumes and, with no inroll, reports Stopped.
                    inroll = null
                    prepared.value = true
                }
            }
        }

        inroll?.setListener(inrollListener)

        // Depends on the layout inflated in init; the player is recreated on every prepare.
        val playerView: PlayerView = findViewById(R.id.exo_player_view)
        val player = SampleInstreamAdPlayer(playerView)
        instreamAdPlayer = player
        // Preparation finishes asynchronously; the outcome arrives through inrollListener.
        inroll?.prepare(player)
    }

    suspend fun getMeta(): VastAdMeta = VastAdMeta(false)

    override fun beginCaching() = Unit

    /**
     * Returns 0 when there is no player or no current ad; the player's value is truncated by
     * toInt().
     */
    override suspend fun getAdDuration(): Int {
        return instreamAdPlayer?.let {
            it.currentAd?.let { ad -> it.getAdDuration(ad).toInt() }
        } ?: 0
    }

    override suspend fun getVastURL(): String = params.toString()

    override suspend fun getCreativeURL(): String? = contentUrl

    override suspend fun getCreativeMimetype(): String? = contentMimetype

    /**
     * Always empty; the banner id read from the ad reaches listeners only through AdData.
     */
    override suspend fun getCreativeBannerId(): String? = ""

    override suspend fun getAllViews(): List<AdView> = listOf(this)

    override suspend fun play(adMsecLeft: Long) {
        if (!prepared.value) {
            // Wait until the ad break is prepared, then try again
            prepared.first {
                it
            }
            play(adMsecLeft)
        } else {
            _state.value = AdViewState.Playing
            // With no inroll the elvis branch runs, so state goes Playing then immediately
            // Stopped.
            inroll?.play(findViewById(R.id.instream_ad_view))
                ?: run { _state.value = AdViewState.Stopped }
        }
    }

    /**
     * Releases only the ad player.
     */
    override fun release() {
        instreamAdPlayer?.release()
    }

    override suspend fun stopAd() {
        // Pauses first; the end-of-play notification and Stopped state follow in a launched
        // coroutine, after this call returns.
        inroll?.pause()
        launch {
            settings?.vastProcessingListener?.onEndPlayingAd(createAdData())
            _state.value = AdViewState.Stopped
        }
    }


    /**
     * Returns null when the URL has no recognised extension or MimeTypeMap knows no type for it.
     */
    private fun getMimeType(url: String?): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Snapshot of the current fields: before the break is prepared the creative URL, type and id
     * are still null.
     */
    private fun createAdData() = AdData(
        vastLoadUrl = params.toString(),
        vastCreativeUrl = contentUrl,
        vastCreativeType = contentMimetype,
        vastCreativeId = bannerId,
        isNoBanner = false,
    )
}
