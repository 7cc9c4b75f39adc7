/*
 * Wraps an ExoPlayer shown in an inflated StyledPlayerView and reports its progress and state to a
 * PlayerLayerViewDelegate. prepareCacheUrl builds a player that reads through the pre-loading
 * service's cache and starts a main-thread loop that every 100 ms reports time in seconds, runs
 * the pending TrackAction handlers and recomputes the state. State also reaches the listener from
 * ExoPlayer callbacks, and the state and isPlaying setters notify only on an actual change.
 * releasePlayer stops the loop, detaches the listener and frees the player.
 */
package ru.valvoro.ctc_android_adsdk

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.MimeTypes
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.valvoro.ctc_android_adsdk.cache.VideoPreLoadingService
import ru.valvoro.ctc_android_adsdk.view.TrackAction

class PlayerLayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), Player.Listener {

    /**
     * Null until the first prepareCacheUrl, then replaced on every later call.
     */
    private var player: ExoPlayer? = null

    private var nextMedia: MediaSource? = null
        private set(value) {
            field = value
            onPlayerItemChange()
        }
    private val playerViewV: StyledPlayerView

    var listener: PlayerLayerViewDelegate? = null

    /**
     * The tick loop assigns a new filtered list on each pass, so a reference to the old list held
     * elsewhere stops seeing removals.
     */
    var pointsHandlers: ArrayList<TrackAction> = ArrayList()

    private var state: PlayerState = PlayerState.NotSetURL
        set(value) {
            if (field != value) {
                field = value
                listener?.playerStateDidChanged(this, value)
            }
        }

    var isPlaying = false
        set(value) {
            if (field != value) {
                field = value
                listener?.playerIsPlaying(this, value)
            }
        }

    /**
     * Position in milliseconds at the previous tick; updateStatus compares the current position
     * with it to detect progress.
     */
    var lastContentPosition: Long = 0

    /**
     * In milliseconds as ExoPlayer reports it, unlike the seconds sent to the listener; 0.0 when
     * there is no player.
     */
    val duration: Double
        get() = player?.contentDuration?.toDouble() ?: 0.0

    private var playDidEnd: Boolean = false
    private var timerJob: Job? = null
    private var shouldSeekTo: Double = 0.0


    fun prepareCacheUrl(
        url: String,
        softwareRender: Boolean,
        preLoadingService: VideoPreLoadingService,
    ) {
        // A player from an earlier call is released with its ticks before the new one is built.
        timerJob?.cancel()
        player?.release()
        player = preparePlayer(softwareRender, preLoadingService)
        val mediaItem = MediaItem.fromUri(Uri.parse(url))

        // The loader stops to check whether it should keep loading after every 512 bytes, so data
        // enters the cache in small steps.
        val mediaSource =
            ProgressiveMediaSource.Factory(preLoadingService.cacheDataSourceFactory)
                .setContinueLoadingCheckIntervalBytes(512)
                .createMediaSource(mediaItem)

        nextMedia = mediaSource ?: run {
            listener?.playerStateDidChanged(this, PlayerState.Error)
            return
        }
        player?.setMediaSource(nextMedia!!)
        player?.prepare()
    }

    /**
     * isPlaying changes at once, without waiting for ExoPlayer; a later onLoadingChanged can
     * overwrite it.
     */
    fun pause() {
        player?.pause()
        isPlaying = false
    }

    fun play() {
        player?.play()
        isPlaying = true
    }

    fun releasePlayer() {
        timerJob?.cancel()
        player?.removeListener(this)
        listener = null
        player?.release()
    }

    private fun updateStatus() {
        // Any forward movement since the previous tick counts as buffered, so a paused or stalled
        // player reads as Buffering even without an error; an ended player keeps its state, so
        // the end is reported once.
        val state: PlayerState = if ((player?.contentPosition ?: 0) > lastContentPosition) {
            PlayerState.BufferFinished
        } else if (player?.playerError != null) {
            PlayerState.Error
        } else if (player?.playbackState == Player.STATE_ENDED) {
            this.state
        } else {
            PlayerState.Buffering
        }
        this.state = state
        this.lastContentPosition = player?.contentPosition ?: 0

        // This runs on every tick once ended; if the ExoPlayer callback already set
        // PlayedToTheEnd, the final time report inside is skipped.
        if (player?.playbackState == Player.STATE_ENDED) {
            moviePlayDidEnd()
        }
    }

    private fun moviePlayDidEnd() {
        if (state != PlayerState.PlayedToTheEnd) {
            // In seconds, as the ticks report them.
            listener?.playerPlayTimeDidChange(
                player = this,
                time = (player?.contentPosition ?: 0L) / 1000.0,
                duration = (player?.contentDuration ?: 0L) / 1000.0,
            )
            // The filter result is discarded, so handlers fire here with the duration in seconds
            // but stay in the list; 125500 ms becomes 125.5.
            pointsHandlers.filter {
                it.process((player?.contentDuration ?: 0L) / 1000.0)
            }
        }
        state = PlayerState.PlayedToTheEnd
        this.isPlaying = false
        this.playDidEnd = true
    }

    private fun newSoftwareRenderFactory(): DefaultRenderersFactory {
        return DefaultRenderersFactory(context.applicationContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)
            .setMediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
                var codecInfos =
                    MediaCodecSelector.DEFAULT.getDecoderInfos(
                        mimeType,
                        requiresSecureDecoder,
                        requiresTunnelingDecoder
                    )
                // The default order lists hardware decoders first; reverse it for H.264
                if (MimeTypes.VIDEO_H264 == mimeType) {
                    codecInfos = codecInfos.reversed()
                }
                codecInfos
            }
    }

    /**
     * Builds the player, attaches it to the view and to this listener, and starts the tick loop
     * whose job is stored in timerJob.
     */
    private fun preparePlayer(
        softwareDecoder: Boolean,
        preLoadingService: VideoPreLoadingService?,
    ): ExoPlayer {
        val builder = ExoPlayer.Builder(context)
        if (softwareDecoder) {
            builder.setRenderersFactory(newSoftwareRenderFactory())
        }
        preLoadingService?.let {
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(it.cacheDataSourceFactory))
        }
        val exoPlayer = builder.build()
        exoPlayer.addListener(this)
        playerViewV.player = exoPlayer
        playerViewV.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        // This loop never exits by itself; releasePlayer() or the next prepareCacheUrl() cancels
        // it.
        timerJob = CoroutineScope(Dispatchers.Main)
            .launch {
                while (true) {
                    listener?.playerPlayTimeDidChange(
                        player = this@PlayerLayerView,
                        time = exoPlayer.contentPosition / 1000.0,
                        duration = exoPlayer.contentDuration / 1000.0
                    )
                    // Handlers whose process returns false are removed; the position is passed in
                    // seconds, so 4300 ms becomes 4.3.
                    pointsHandlers = pointsHandlers.filter {
                        it.process(exoPlayer.contentPosition / 1000.0)
                    }.toCollection(ArrayList())
                    // Runs after the handlers, so lastContentPosition still holds the previous
                    // tick's value while they run.
                    updateStatus()
                    // The 100 ms pause sets how finely handlers and progress see the position.
                    delay(100)
                }
            }
        return exoPlayer
    }

    private fun onPlayerItemChange() {
        // Handle player item change here if needed
    }

    fun seek(position: Double, onComplete: () -> Unit = {}) {
        // ExoPlayer takes a seek in any state and applies it once it is ready.
        if (player != null) {
            // seekTo takes milliseconds, so a position of 1500.6 becomes 1501.
            player?.seekTo(position.roundToLong())
            onComplete()
        } else {
            // Without a player there is nothing to seek; the value is only stored, and onComplete
            // is not called on this path.
            shouldSeekTo = position
        }
    }

    /**
     * The tick loop also derives Error from playerError, so the state stays Error on later ticks
     * until the position moves forward.
     */
    override fun onPlayerError(error: PlaybackException) {
        state = PlayerState.Error
        listener?.playerStateDidChanged(this, state)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // Playing here means the player is not loading and is meant to play (playWhenReady).
        isPlaying = !isLoading && player?.playWhenReady == true
    }

    /**
     * IDLE is not mapped, so it leaves the state as it was; ENDED sets PlayedToTheEnd here, which
     * can happen before the next tick.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> state = PlayerState.Buffering
            Player.STATE_READY -> state = PlayerState.ReadyToPlay
            Player.STATE_ENDED -> state = PlayerState.PlayedToTheEnd
        }
    }

    /**
     * Runs after the property initializers and assigns playerViewV before any player is built; the
     * layout must contain a view with the id playerViewV.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_player_layer_v, this, true)
        playerViewV = findViewById(R.id.playerViewV)
        isFocusable = false
    }
}
