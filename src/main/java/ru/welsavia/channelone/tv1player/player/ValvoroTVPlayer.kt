/*
 * Declares the internal player the fragment drives, on top of the public ValvoroTvPlayerApi; as a
 * CoroutineScope, it gives implementations their own scope to launch work in. start takes the data
 * source plus an optional tracker and EPG provider, and setDisplay attaches the view. The other
 * methods adjust quality caps, visibility, background and picture-in-picture state, or register
 * listeners. mVideoPlayer exposes the underlying VideoPlayer.
 */
package ru.welsavia.channelone.tv1player.player

import com.google.android.exoplayer2.ui.StyledPlayerView
import kotlinx.coroutines.CoroutineScope
import ru.valvoro.ctc_android_adsdk.adSettings.VastViewOverlay
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.epg.EpgProvider
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.tracker.internal.ValvoroStatisticTracker

/** The player the fragment drives: the main stream, its replacements and its ads. */
internal interface ValvoroTVPlayer : ValvoroTvPlayerApi, CoroutineScope {
    val mVideoPlayer: VideoPlayer
    val state: VideoPlayer.State
    val contentType: VideoPlayer.ContentType
    val quality: Quality

    fun start(dataSource: PlayerDataSource, isHidden: Boolean, tracker: ValvoroStatisticTracker?, epgProvider: EpgProvider?)
    fun setDisplay(playerView: StyledPlayerView)
    /**
     * Height comes before width here, the reverse of the order in VideoPlayer.setVideoLimits.
     */
    fun setMaxResolution(height: Int, width: Int)
    fun setSelectedQuality(quality: Quality)
    fun setAutoCappingIsEnabled(isEnabled: Boolean)
    fun setForceCappingBitrate(bitrateKbps: Int?)
    fun setAestheteCappingBitrate(bitrateKbps: Int?)
    fun setHiddenState(isHidden: Boolean)
    fun hidePlayer(isPlayingInBackground: Boolean)
    fun resumeFromBackground(isPlayingInBackground: Boolean)
    fun setIsInPictureInPicture(isInPictureInPicture: Boolean)
    fun stopAdIfNeed()
    fun clearCurrentAd()
    /**
     * Takes a factory rather than an overlay, so an implementation can build a VastViewOverlay at
     * the point it needs one.
     */
    fun setVastViewOverlayProducer(producer: () -> VastViewOverlay)
    fun setAdEventsListener(adEventsListener: AdEventsListener)
    fun setBufferingPlayerListener(bufferingPlayerListener: BufferingPlayerListener)
    fun setOnFetchAvailableQualitiesListener(listener: VideoPlayer.OnFetchAvailableQualitiesListener?)
    fun setOnSubtitlesAvailableListener(listener: VideoPlayer.OnSubtitlesAvailableListener)
    fun setOnStateChangedListener(listener: VideoPlayer.OnStateChangedListener)
    fun setOnMetadataChangeListener(listener: VideoPlayer.OnMetadataChangeListener)
    /**
     * Despite its name, this registers a listener, like the set methods around it.
     */
    fun onVideoResolutionChangedListener(listener: VideoPlayer.OnVideoResolutionChangedListener)
    fun setOnChromeCastStateAvailableListener(listener: OnChromeCastStateChangedListener)

    interface OnChromeCastStateChangedListener {
        fun onStateChanged(videoPlayerState: VideoPlayer.State)
    }
}
