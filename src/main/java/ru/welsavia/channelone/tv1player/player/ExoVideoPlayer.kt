/*
 * Plays one stream at a time through ExoPlayer and turns ExoPlayer's events into VideoPlayer
 * states and listener calls. prepare releases the previous player and Teleport loader. It then
 * builds a fresh track selector and ExoPlayer, attaches the shared Player.Listener and the view,
 * sets the media source and moves to PREPARING. The listener moves to PREPARED on the first READY
 * and to STOPPED on end or error, reports buffering, and rebuilds the quality and subtitle lists
 * whenever tracks change. Volume and video limits live in fields and are reapplied on every
 * prepare, while subtitle and quality choices go only to the current selector.
 */
package ru.welsavia.channelone.tv1player.player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.video.VideoSize
import com.dorsaren.core.TeleportApi
import com.dorsaren.core.TeleportConfiguration
import com.dorsaren.sdk.TeleportDataSourceFactory
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.entities.VideoProperties
import ru.welsavia.channelone.tv1player.p2p.model.TeleportConfig
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PlaybackPosition

/**
 * [VideoPlayer] on ExoPlayer: HLS / DASH by [VideoType], other URLs (replacements) as progressive
 * files; the ExoPlayer is created for each prepared stream with that stream's buffer settings.
 */
internal class ExoVideoPlayer(
    private val context: Context,
    private val userAgent: String?
) : VideoPlayer {

    /**
     * Null before the first prepare and after release; callers use ?. on it, so in that window
     * only state and callbacks change.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Replaced on each prepare, so subtitle, quality and limit settings reach only the player
     * built with this selector.
     */
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Kept so that each player built later in prepare is attached to the same view.
     */
    private var playerView: StyledPlayerView? = null
    private var callbacks: PlayerCallbacks? = null

    /**
     * The Empty defaults let events be sent without null checks; the metadata and resolution
     * listeners stay nullable, and while null their events are dropped.
     */
    private var stateListener: VideoPlayer.OnStateChangedListener = VideoPlayer.OnStateChangedListener.Empty
    private var qualitiesListener: VideoPlayer.OnFetchAvailableQualitiesListener = VideoPlayer.OnFetchAvailableQualitiesListener.Empty
    private var subtitlesListener: VideoPlayer.OnSubtitlesAvailableListener = VideoPlayer.OnSubtitlesAvailableListener.Empty
    private var metadataListener: VideoPlayer.OnMetadataChangeListener? = null
    private var resolutionListener: VideoPlayer.OnVideoResolutionChangedListener? = null
    private var bufferingListener: BufferingPlayerListener = BufferingPlayerListener.Empty

    /**
     * Changed only through changeState, which skips repeats, so stateListener hears each
     * transition once.
     */
    override var currentState = VideoPlayer.State.NULL
        private set
    override var contentType = VideoPlayer.ContentType.MAIN
        private set
    override var availableVideoProperties: List<VideoProperties> = emptyList()
        private set
    override var currentUrl: String? = null
        private set

    /**
     * Stops a repeated BUFFERING state from sending a second start without an end.
     */
    private var isBuffering = false
    /**
     * Separates the first buffering after prepare (the initBuffering pair) from later stalls (the
     * bufferingStart/End pair); prepare resets it.
     */
    private var initialBufferingDone = false
    /**
     * The user's volume choice; muteVolume silences the player without touching it, so
     * restoreVolume can return to it.
     */
    private var volumeEnabled = true
    private var subtitles: List<Subtitle> = emptyList()
    /**
     * -1 means subtitles are off; otherwise it indexes subtitles.
     */
    private var subtitleIndex = -1
    /**
     * Maximum bitrate in kbps, width and height, with Int.MAX_VALUE meaning no limit; kept so that
     * each new selector gets them.
     */
    private var videoLimits = Triple(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
    /**
     * The last video group seen in onTracksChanged; selectVideo looks up track indexes in it.
     */
    private var videoTrackGroup: TrackGroup? = null

    /** The peer-assisted loader of the Teleport stream being played, released with its ExoPlayer. */
    private var teleportApi: TeleportApi? = null

    /**
     * A single instance, so releaseExoPlayer removes exactly the listener that prepare added.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // After prepare, BUFFERING then READY gives initBufferingStart and
                // initBufferingEnd; a later stall gives bufferingStart and bufferingEnd.
                Player.STATE_BUFFERING -> if (!isBuffering) {
                    isBuffering = true
                    if (initialBufferingDone) bufferingListener.bufferingStart() else bufferingListener.initBufferingStart()
                }
                Player.STATE_READY -> {
                    if (isBuffering) {
                        isBuffering = false
                        if (initialBufferingDone) bufferingListener.bufferingEnd() else bufferingListener.initBufferingEnd()
                    }
                    // Set on every READY, even one with no buffering before it, so any stall after
                    // the first READY counts as a rebuffer.
                    initialBufferingDone = true
                    // Only the READY that arrives while the state is still PREPARING reports
                    // onPrepared; once start or pause has moved the state on, later READY events
                    // do not.
                    if (currentState == VideoPlayer.State.PREPARING) {
                        changeState(VideoPlayer.State.PREPARED)
                        callbacks?.onPrepared()
                    }
                }
                Player.STATE_ENDED -> {
                    changeState(VideoPlayer.State.STOPPED)
                    callbacks?.onStop()
                }
                else -> {}
            }
        }

        // Any playback error ends in STOPPED, and the exception goes to the callbacks.
        override fun onPlayerError(error: PlaybackException) {
            Loggi.e("EXO_PLAYER", "Playback error", error)
            changeState(VideoPlayer.State.STOPPED)
            callbacks?.onError(error)
        }

        // Both lists are rebuilt from scratch. A text track is labelled by its label, else its
        // language, and keeps its group and track index for selection. With several video groups,
        // videoTrackGroup ends as the last one.
        override fun onTracksChanged(tracks: Tracks) {
            val videos = mutableListOf<VideoProperties>()
            val texts = mutableListOf<Subtitle>()
            tracks.groups.forEachIndexed { groupIndex, group ->
                for (i in 0 until group.length) {
                    val format = group.getTrackFormat(i)
                    when (group.type) {
                        C.TRACK_TYPE_VIDEO -> {
                            videoTrackGroup = group.mediaTrackGroup
                            videos.add(VideoProperties(format.width, format.height, format.bitrate))
                        }
                        C.TRACK_TYPE_TEXT -> texts.add(Subtitle(format.label ?: format.language, format.language, groupIndex, i))
                        else -> {}
                    }
                }
            }
            availableVideoProperties = videos
            qualitiesListener.onFetchAvailableQualities(videos)
            subtitles = texts
            subtitlesListener.onSubtitlesAvailable(texts)
            // The callbacks learn only whether any text track exists.
            callbacks?.onSubtitlesReceived(texts.isNotEmpty())
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            resolutionListener?.onVideoResolutionChanged(videoSize.width, videoSize.height)
        }

        // Reports the position in ms after each jump in playback, such as a seek.
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            metadataListener?.onMetadataChanged(newPosition.positionMs)
        }
    }

    /**
     * Works before or after prepare: the current player, possibly null, is attached now, and
     * prepare attaches later ones.
     */
    override fun setDisplay(playerView: StyledPlayerView) {
        this.playerView = playerView
        playerView.player = exoPlayer
    }

    /**
     * The order matters. The old player goes first, then limits are put on the new selector before
     * ExoPlayer is built with it. The state becomes PREPARING before player.prepare, so the
     * listener's first READY finds it.
     */
    override fun prepare(url: String, videoType: VideoType, drmInfo: DrmInfo?, loadControls: LoadControlsProperties?, contentType: VideoPlayer.ContentType, teleportConfig: TeleportConfig?) {
        releaseExoPlayer()
        this.contentType = contentType
        currentUrl = url
        // Reset so the new stream's first buffering is reported as the initial one.
        initialBufferingDone = false
        isBuffering = false

        val selector = DefaultTrackSelector(context)
        trackSelector = selector
        applyVideoLimits()
        val builder = ExoPlayer.Builder(context).setTrackSelector(selector)
        // Without valid load controls, ExoPlayer's default buffer durations stay in place.
        if (loadControls != null && loadControls.isValid()) {
            builder.setLoadControl(
                DefaultLoadControl.Builder().setBufferDurationsMs(
                    loadControls.minBufferMs, loadControls.maxBufferMs,
                    loadControls.bufferForPlaybackMs, loadControls.bufferForPlaybackAfterRebufferMs
                ).build()
            )
        }
        val player = builder.build()
        exoPlayer = player
        player.addListener(listener)
        // Applies the kept volume choice; a muteVolume on the previous player does not carry over.
        player.volume = if (volumeEnabled) 1f else 0f
        playerView?.player = player

        player.setMediaSource(createMediaSource(url, videoType, drmInfo, teleportConfig))
        changeState(VideoPlayer.State.PREPARING)
        callbacks?.onPreparing()
        player.prepare()
    }

    /**
     * With a Teleport api key, the peer-assisted factory replaces the HTTP one, so the user agent
     * and cross-protocol redirects apply only to direct playback.
     */
    private fun createMediaSource(url: String, videoType: VideoType, drmInfo: DrmInfo?, teleportConfig: TeleportConfig?): MediaSource {
        val httpDataSourceFactory = DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        userAgent?.let { httpDataSourceFactory.setUserAgent(it) }
        val dataSourceFactory = teleportConfig?.apiKey?.let { teleportDataSourceFactory(it, teleportConfig.apiUrl) } ?: httpDataSourceFactory
        val itemBuilder = MediaItem.Builder().setUri(Uri.parse(url))
        // DRM is set up only when there is a license URL, and the configuration is always built
        // for Widevine.
        if (drmInfo != null && drmInfo.drmLicenseUrl != null) {
            // Headers come as flat pairs: [a, 1, b, 2, c] becomes {a=1, b=2}, and an odd last key
            // is dropped by the size filter.
            val headers = drmInfo.drmKeyRequestProperties.toList().chunked(2).filter { it.size == 2 }.associate { it[0] to it[1] }
            itemBuilder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(drmInfo.drmLicenseUrl)
                    .setLicenseRequestHeaders(headers)
                    .setMultiSession(drmInfo.drmMultiSession)
                    .build()
            )
        }
        val item = itemBuilder.build()
        return when (videoType) {
            VideoType.HLS -> HlsMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            // MPDP streams are read the same way as MPD.
            VideoType.MPD, VideoType.MPDP -> DashMediaSource.Factory(dataSourceFactory).createMediaSource(item)
            VideoType.UNKNOWN -> ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(item)
        }
    }

    /** The config's api_url, when given, is the loader's script. */
    private fun teleportDataSourceFactory(apiKey: String, apiUrl: String?): DataSource.Factory {
        // The getter reads exoPlayer each time it is called and reports buffered time in seconds,
        // for example 4500 ms as 4.5, or 0 when there is no player.
        val configuration = TeleportConfiguration.Builder(apiKey)
            .setBufferSizeGetter { (exoPlayer?.totalBufferedDuration ?: 0L) / 1000.0 }
            .apply { apiUrl?.let { setScriptUrl(it) } }
            .build()
        // Kept in teleportApi so releaseExoPlayer frees it together with its player.
        return TeleportDataSourceFactory(TeleportApi(context, configuration).also { teleportApi = it })
    }

    /**
     * contentType is stored even when the state does not change. STOPPED stops the player without
     * a callback, and states other than STARTED, PAUSED and STOPPED only change currentState.
     */
    override fun setState(state: VideoPlayer.State, contentType: VideoPlayer.ContentType) {
        val player = exoPlayer
        this.contentType = contentType
        when (state) {
            VideoPlayer.State.STARTED -> {
                // Read before changeState overwrites it: STARTED after PAUSED reports onResume,
                // and after any other state onStarted.
                val resumed = currentState == VideoPlayer.State.PAUSED
                player?.playWhenReady = true
                changeState(state)
                if (resumed) callbacks?.onResume() else callbacks?.onStarted()
            }
            VideoPlayer.State.PAUSED -> {
                player?.playWhenReady = false
                changeState(state)
                callbacks?.onPause()
            }
            VideoPlayer.State.STOPPED -> {
                player?.stop()
                changeState(state)
            }
            else -> changeState(state)
        }
    }

    private fun changeState(state: VideoPlayer.State) {
        if (currentState == state) return
        currentState = state
        stateListener.onStateChanged(state)
    }

    override fun setCallbacksListener(callbacks: PlayerCallbacks?) {
        this.callbacks = callbacks
    }

    override fun isBufferingActive() = isBuffering

    /**
     * onMute(true) fires even when there is no player.
     */
    override fun muteVolume() {
        exoPlayer?.volume = 0f
        callbacks?.onMute(true)
    }

    override fun restoreVolume() {
        exoPlayer?.volume = if (volumeEnabled) 1f else 0f
        // Reports whether the user's setting still keeps the sound off.
        callbacks?.onMute(!volumeEnabled)
    }

    override fun setVolumeEnabled(isEnabled: Boolean) {
        volumeEnabled = isEnabled
        restoreVolume()
    }

    /**
     * An empty position is ignored; onStartSeek and onSeekComplete both fire immediately around
     * the seek request.
     */
    override fun seekTo(position: PlaybackPosition) {
        if (position.isEmpty()) return
        callbacks?.onStartSeek()
        exoPlayer?.seekTo(position.positionMs)
        callbacks?.onSeekComplete()
    }

    /** Steps through the subtitle tracks and then "off". */
    override fun selectNextSubtitle() {
        val selector = trackSelector ?: return
        if (subtitles.isEmpty()) return
        // With two tracks the index cycles -1 → 0 → 1 → -1, and the last step turns subtitles off.
        subtitleIndex = if (subtitleIndex + 1 >= subtitles.size) -1 else subtitleIndex + 1
        if (subtitleIndex == -1) {
            disableSubtitles()
            return
        }
        val subtitle = subtitles[subtitleIndex]
        // If the stored group index is no longer among the current tracks, the index still
        // advances but nothing is selected or reported.
        val group = exoPlayer?.currentTracks?.groups?.getOrNull(subtitle.groupIndex) ?: return
        // Re-enables the text type, which disableSubtitles may have turned off, then forces the
        // chosen track.
        selector.setParameters(
            selector.buildUponParameters()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, subtitle.trackIndex))
        )
        callbacks?.onSubtitlesChanged(subtitle)
    }

    override fun disableSubtitles() {
        subtitleIndex = -1
        trackSelector?.let { it.setParameters(it.buildUponParameters().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)) }
        callbacks?.onSubtitlesChanged(null)
    }

    override fun setVideoLimits(maxBitrateKbps: Int, maxWidth: Int, maxHeight: Int) {
        videoLimits = Triple(maxBitrateKbps, maxWidth, maxHeight)
        applyVideoLimits()
    }

    private fun applyVideoLimits() {
        val selector = trackSelector ?: return
        val (bitrateKbps, width, height) = videoLimits
        // Converts kbps to bps, so 2500 becomes 2,500,000; the MAX_VALUE sentinel is passed
        // through unchanged so the multiplication cannot overflow.
        val bitrate = if (bitrateKbps == Int.MAX_VALUE) Int.MAX_VALUE else bitrateKbps * 1000
        selector.setParameters(selector.buildUponParameters().setMaxVideoBitrate(bitrate).setMaxVideoSize(width, height))
    }

    /**
     * Matches on width and height only, and the first matching index wins. A null argument, no
     * video group or no match clears the video override, so track choice goes back to the
     * selector's own adaptation within the limits.
     */
    override fun selectVideo(videoProperties: VideoProperties?) {
        val selector = trackSelector ?: return
        val group = videoTrackGroup
        val index = if (group == null || videoProperties == null) -1 else
            (0 until group.length).firstOrNull { group.getFormat(it).height == videoProperties.height && group.getFormat(it).width == videoProperties.width } ?: -1
        selector.setParameters(
            if (index >= 0 && group != null) selector.buildUponParameters().setOverrideForType(TrackSelectionOverride(group, index))
            else selector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        )
    }

    /**
     * All six listeners are replaced together; passing null for metadata or resolution stops those
     * events.
     */
    override fun setListeners(
        stateChanged: VideoPlayer.OnStateChangedListener,
        qualities: VideoPlayer.OnFetchAvailableQualitiesListener,
        subtitles: VideoPlayer.OnSubtitlesAvailableListener,
        metadata: VideoPlayer.OnMetadataChangeListener?,
        resolution: VideoPlayer.OnVideoResolutionChangedListener?,
        buffering: BufferingPlayerListener
    ) {
        stateListener = stateChanged
        qualitiesListener = qualities
        subtitlesListener = subtitles
        metadataListener = metadata
        resolutionListener = resolution
        bufferingListener = buffering
    }

    /**
     * The listener is removed before release so the old player's events cannot change state for
     * the next stream; the Teleport loader is freed after its player.
     */
    private fun releaseExoPlayer() {
        exoPlayer?.let {
            it.removeListener(listener)
            it.release()
        }
        exoPlayer = null
        teleportApi?.release()
        teleportApi = null
    }

    /**
     * playerView is detached but kept, so a later prepare attaches its new player to it again; the
     * move to NULL is reported once.
     */
    override fun release() {
        releaseExoPlayer()
        playerView?.player = null
        changeState(VideoPlayer.State.NULL)
    }
}
