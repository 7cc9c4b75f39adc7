package ru.welsavia.channelone.tv1player.player

import com.google.android.exoplayer2.ui.StyledPlayerView
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.entities.VideoProperties
import ru.welsavia.channelone.tv1player.p2p.model.TeleportConfig
import ru.welsavia.channelone.tv1player.player.model.LoadControlsProperties
import ru.welsavia.channelone.tv1player.player.model.VideoType
import ru.welsavia.channelone.tv1player.util.PlaybackPosition

/** The video player under the SDK: plays one stream at a time in a player view. */
interface VideoPlayer {

    /**
     * NULL is a state of its own, separate from a null reference.
     */
    enum class State { NULL, PREPARING, PREPARED, STARTED, PAUSED, STOPPED }

    /** What is playing: the main stream, an ad, or a replacement (blackout / geo). */
    enum class ContentType { MAIN, ADVERT, REPLACEMENT }

    /** Error kinds reported to the host app. */
    enum class ErrorCode { REMOTE_CONFIG, NETWORK, LIVE_STREAM }

    val currentState: State
    val contentType: ContentType
    val availableVideoProperties: List<VideoProperties>

    /** The URL of the stream last handed to the player, null before the first one. */
    val currentUrl: String?

    fun setDisplay(playerView: StyledPlayerView)

    /**
     * Loads a stream; the player then reports PREPARING and PREPARED through the callbacks. With a
     * teleport config (a Teleport stream) it is loaded through the peer-assisted loader.
     */
    fun prepare(url: String, videoType: VideoType, drmInfo: DrmInfo?, loadControls: LoadControlsProperties?, contentType: ContentType, teleportConfig: TeleportConfig? = null)

    /**
     * The state is set together with the content type it belongs to.
     */
    fun setState(state: State, contentType: ContentType)

    fun setCallbacksListener(callbacks: PlayerCallbacks?)

    fun isBufferingActive(): Boolean

    fun muteVolume()

    fun restoreVolume()

    fun setVolumeEnabled(isEnabled: Boolean)

    fun seekTo(position: PlaybackPosition)

    fun selectNextSubtitle()

    fun disableSubtitles()

    /** Limits the video tracks the player may choose: bitrate in kbps, size in pixels. */
    fun setVideoLimits(maxBitrateKbps: Int, maxWidth: Int, maxHeight: Int)

    /** Fixes one video track, or lets the player choose again with null. */
    fun selectVideo(videoProperties: VideoProperties?)

    /**
     * Metadata and resolution listeners are optional. The other four are required, and their Empty
     * objects serve where there is nothing to do.
     */
    fun setListeners(
        stateChanged: OnStateChangedListener,
        qualities: OnFetchAvailableQualitiesListener,
        subtitles: OnSubtitlesAvailableListener,
        metadata: OnMetadataChangeListener?,
        resolution: OnVideoResolutionChangedListener?,
        buffering: BufferingPlayerListener
    )

    fun release()

    interface OnStateChangedListener {
        fun onStateChanged(state: State)

        // A no-op listener. The other Empty objects below do the same for their callbacks.
        object Empty : OnStateChangedListener {
            override fun onStateChanged(state: State) {}
        }
    }

    interface OnFetchAvailableQualitiesListener {
        fun onFetchAvailableQualities(qualities: List<VideoProperties>)

        object Empty : OnFetchAvailableQualitiesListener {
            override fun onFetchAvailableQualities(qualities: List<VideoProperties>) {}
        }
    }

    interface OnSubtitlesAvailableListener {
        fun onSubtitlesAvailable(subtitles: List<Subtitle>)

        object Empty : OnSubtitlesAvailableListener {
            override fun onSubtitlesAvailable(subtitles: List<Subtitle>) {}
        }
    }

    interface OnMetadataChangeListener {
        fun onMetadataChanged(positionMs: Long)
    }

    interface OnVideoResolutionChangedListener {
        fun onVideoResolutionChanged(videoWidth: Int, videoHeight: Int)
    }
}
