/*
 * Coordinates an on-screen VideoPanel with a VideoPlayer. It turns player events into panel states
 * and forwards them to an external Callbacks object. It also turns panel button presses into
 * player state changes. Both listeners are registered in init. start() then supplies the resume
 * position, the autoplay flag and the callbacks, and playback is driven by the player's onPrepared
 * event. A coroutine on the main thread hides the panel after a delay, but only while playback is
 * STARTED. mSeekInProgress is shared between the player events and the panel interaction handlers.
 */
package ru.welsavia.channelone.tv1player.player

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.util.Loggi
import ru.welsavia.channelone.tv1player.util.PlaybackPosition

class VideoPanelPresenter(
    private val mVideoPanel: VideoPanel,
    private val mVideoPlayer: VideoPlayer
) : CoroutineScope {

    /**
     * Null until start() runs, so any event that arrives earlier is dropped by the safe calls.
     * After start() it is never null, because a missing listener is replaced by
     * emptyCallbacksListener.
     */
    private var mCallbacks: Callbacks? = null

    /**
     * The getter is evaluated on each use, so it can refer to job even though job is declared
     * below it. A SupervisorJob keeps one failed timer coroutine from cancelling the others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    private val job: CompletableJob = SupervisorJob()

    /**
     * Holds the single pending auto-hide coroutine, so a new timer can cancel the old one.
     */
    private var mHidePanelTimer: Job? = null

    /**
     * Applied once the player is prepared, through seekTo in onPrepared, unless it is empty.
     */
    private var mPlaybackPosition: PlaybackPosition = PlaybackPosition.emptyPlaybackPosition
    /**
     * Set by onStartSeek and cleared by onSeekComplete. While it is true, the interaction handlers
     * keep showing the seek state instead of the play or pause state.
     */
    private var mSeekInProgress = false
    /**
     * Decides whether onPrepared moves non-advert content to STARTED or to PAUSED.
     */
    private var mAutoPlayback = true

    init {
        mVideoPanel.onActionsListenerChanged(VideoPanelActionsListener())
        mVideoPlayer.setCallbacksListener(VideoPlayerListener(this))
    }

    /**
     * Starts nothing on the player itself. It only stores the parameters and shows an empty panel
     * until the player reports preparing and prepared.
     */
    fun start(playbackPosition: PlaybackPosition, autoPlayback: Boolean, listener: Callbacks?) {
        mPlaybackPosition = playbackPosition
        mAutoPlayback = autoPlayback
        setCallbacks(listener)

        mVideoPanel.show()
        mVideoPanel.showEmptyState()
    }

    /**
     * The player's listener is cleared before STOPPED is set, so a stop event raised by setState
     * would not reach VideoPlayerListener.onStop, which itself calls stop().
     */
    fun stop() {
        mVideoPlayer.setCallbacksListener(null)
        mVideoPlayer.setState(VideoPlayer.State.STOPPED, mVideoPlayer.contentType)
        mVideoPanel.release()
        stopPanelTimer()
    }

    fun pause() {
        mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
        stopPanelTimer()
    }

    /**
     * Mutes the player as well as hiding and disabling the panel. show() reverses all three steps.
     */
    fun hide() {
        mVideoPanel.gone()
        mVideoPanel.disable()
        mVideoPlayer.muteVolume()
    }

    fun show() {
        mVideoPanel.enable()
        mVideoPanel.show()

        // Active buffering takes priority: in both STARTED and PAUSED the loading state replaces
        // the play or pause controls.
        when (mVideoPlayer.currentState) {
            VideoPlayer.State.STARTED -> {
                if (mVideoPlayer.isBufferingActive()) {
                    mVideoPanel.showLoading()
                } else {
                    mVideoPanel.showPlayState()
                }
            }
            VideoPlayer.State.PAUSED -> {
                if (mVideoPlayer.isBufferingActive()) {
                    mVideoPanel.showLoading()
                } else {
                    mVideoPanel.showPauseState()
                }
            }
            VideoPlayer.State.STOPPED -> mVideoPanel.showStopState()
            else -> {}
        }

        // Uses the long delay of 3 × 1000 = 3000 ms. The timer is started in every state, but it
        // hides the panel only if the player is STARTED when the delay ends.
        startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL * 3L)
        mVideoPlayer.restoreVolume()
    }

    private fun setCallbacks(listener: Callbacks?) {
        mCallbacks = listener ?: emptyCallbacksListener
    }

    /**
     * Cancelling first keeps at most one hide pending, so each call restarts the countdown. The
     * state is checked when the timer fires, not when it is scheduled. If the player was paused
     * during the delay, the panel stays visible.
     */
    private fun startPanelTimer(delayTime: Long) {
        mHidePanelTimer?.cancel()
        mHidePanelTimer = launch(Dispatchers.Main) {
            delay(delayTime)
            if (mVideoPlayer.currentState == VideoPlayer.State.STARTED) {
                mVideoPanel.hide()
            }
        }
    }

    /**
     * Cancels any pending hide. A null or already-finished job is ignored.
     */
    private fun stopPanelTimer() {
        mHidePanelTimer?.cancel()
    }

    interface Callbacks {
        fun updateTime(currentMillis: Int, fullTime: Int)
        fun updateSkipTime(currentMillis: Int, fullTime: Int)
        fun updateBufferingInfo(percent: Int)
        fun onTimeLineChanged(timestamp: Long)
        fun onError(ex: Exception)
        fun onStart()
        fun onStop()
        fun onPlayClick()
        fun onPauseClick()
        fun onStopClick()
        fun onQualityClick()
        fun onSubtitlesClick()
        fun onMute(mute: Boolean)
        fun showQualityControl()
        fun onInitBufferingStart()
        fun onInitBufferingEnd()
        fun onPauseAfterStart()
        fun updateMuteState(mute: Boolean)
    }

    /**
     * Declared inner so it can read the presenter's player, panel, callbacks and seek flag
     * directly.
     */
    inner class VideoPanelActionsListener : VideoPanel.Actions {

        /**
         * Records whether the panel was already visible when the touch began.
         * onStopInteractionWithPanel uses it to tell a tap on a visible panel apart from a touch
         * that revealed it.
         */
        private var startInteractionWithVisiblePanel = false

        override fun onPlayClick() {
            mCallbacks?.onPlayClick()
        }

        override fun onPauseClick() {
            mCallbacks?.onPauseClick()
            mVideoPlayer.setState(VideoPlayer.State.PAUSED, mVideoPlayer.contentType)
        }

        override fun onStopClick() {
            mCallbacks?.onStopClick()
            mVideoPlayer.setState(VideoPlayer.State.STOPPED, mVideoPlayer.contentType)
        }

        override fun onQualityClick() {
            mCallbacks?.onQualityClick()
            mCallbacks?.showQualityControl()
        }

        override fun onSubtitlesClick() {
            mCallbacks?.onSubtitlesClick()
            mVideoPlayer.selectNextSubtitle()
        }

        /**
         * The hide timer stops for the whole interaction, so the panel cannot vanish under the
         * user's finger. While buffering in STARTED or PAUSED, the current loading display is left
         * unchanged.
         */
        override fun onStartInteractionWithPanel() {
            startInteractionWithVisiblePanel = mVideoPanel.isVisible()

            stopPanelTimer()
            if (mSeekInProgress) {
                mVideoPanel.showSeekState()
            } else when (mVideoPlayer.currentState) {
                VideoPlayer.State.STOPPED -> mVideoPanel.showStopState()
                VideoPlayer.State.STARTED -> {
                    if (!mVideoPlayer.isBufferingActive()) {
                        mVideoPanel.showPlayState()
                    }
                }
                VideoPlayer.State.PAUSED -> {
                    if (!mVideoPlayer.isBufferingActive()) {
                        mVideoPanel.showPauseState()
                    }
                }
                else -> {}
            }
        }

        /**
         * Re-arms the timer only when the player is STARTED and not buffering. For example, a
         * click on a panel that was already visible hides it after 1000 ms. Any other touch shows
         * the play state and waits 3000 ms. When paused, stopped or buffering, no timer is
         * started, so the panel stays up.
         */
        override fun onStopInteractionWithPanel(click: Boolean) {
            if (mSeekInProgress) {
                mVideoPanel.showSeekState()
            } else {
                if ((mVideoPlayer.currentState == VideoPlayer.State.STARTED) && (!mVideoPlayer.isBufferingActive())) {
                    if (startInteractionWithVisiblePanel && click) {
                        startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL)
                    } else {
                        mVideoPanel.showPlayState()
                        startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL * 3L)
                    }

                }
            }
        }

        /**
         * Extends the countdown to 3000 ms only while the panel is visible. Ongoing interaction on
         * a hidden panel does not bring it back.
         */
        override fun onContinueInteractionWithPanel() {
            if (mVideoPanel.isVisible()) {
                startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL * 3L)
            }
        }
    }

    /**
     * A nested, non-inner class, so it receives the presenter explicitly. Being inside the
     * presenter lets it reach the presenter's private fields and methods.
     */
    private class VideoPlayerListener(val videoPanelPresenter: VideoPanelPresenter) :
        PlayerCallbacks {

        override fun onPreparing() {
            Loggi.d(TAG, "onPreparing()")
            videoPanelPresenter.mVideoPanel.showLoading()
            videoPanelPresenter.mCallbacks?.onInitBufferingStart()
        }

        /**
         * The order matters: loading is hidden, the saved position is sought, and then the state
         * is chosen. For ADVERT content it returns after the seek and leaves the player state
         * untouched.
         */
        override fun onPrepared() {
            Loggi.d(TAG, "onPrepared()")
            videoPanelPresenter.mVideoPanel.hideLoading()
            videoPanelPresenter.mCallbacks?.onInitBufferingEnd()

            if (!videoPanelPresenter.mPlaybackPosition.isEmpty()) {
                videoPanelPresenter.mVideoPlayer.seekTo(videoPanelPresenter.mPlaybackPosition)
            }

            if (videoPanelPresenter.mVideoPlayer.contentType == VideoPlayer.ContentType.ADVERT) {
                return
            } else {
                if (videoPanelPresenter.mAutoPlayback) {
                    videoPanelPresenter.mVideoPlayer.setState(
                        VideoPlayer.State.STARTED,
                        videoPanelPresenter.mVideoPlayer.contentType
                    )
                } else {
                    // The timer is stopped so the paused panel is not hidden later.
                    // onPauseAfterStart then tells the host that playback began paused.
                    videoPanelPresenter.stopPanelTimer()
                    videoPanelPresenter.mVideoPlayer.setState(
                        VideoPlayer.State.PAUSED,
                        videoPanelPresenter.mVideoPlayer.contentType
                    )
                    videoPanelPresenter.mCallbacks?.onPauseAfterStart()
                }
            }
        }

        override fun onStarted() {
            Loggi.d(TAG, "onStarted()")
            videoPanelPresenter.mVideoPanel.showPlayState()
            videoPanelPresenter.startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL * 3L)
            videoPanelPresenter.mCallbacks?.onStart()
        }

        override fun onResume() {
            Loggi.d(TAG, "play")
            videoPanelPresenter.mVideoPanel.showPlayState()
            videoPanelPresenter.startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL * 3L)
        }

        override fun onPause() {
            Loggi.d(TAG, "pause")
            videoPanelPresenter.mVideoPanel.showPauseState()
            videoPanelPresenter.stopPanelTimer()
        }

        override fun onStartSeek() {
            Loggi.d(TAG, "start seek")
            videoPanelPresenter.mSeekInProgress = true
            videoPanelPresenter.mVideoPanel.showSeekState()
        }

        /**
         * Clearing the flag before choosing the state lets later interactions show play or pause
         * again. Only STARTED re-arms the 3000 ms hide timer. Other states leave the panel as it
         * is.
         */
        override fun onSeekComplete() {
            Loggi.d(TAG, "seek complete")
            videoPanelPresenter.mSeekInProgress = false
            when {
                videoPanelPresenter.mVideoPlayer.currentState == VideoPlayer.State.STARTED -> {
                    videoPanelPresenter.mVideoPanel.showPlayState()
                    videoPanelPresenter.startPanelTimer(DELAY_TO_HIDE_VIDEO_PANEL * 3L)
                }
                videoPanelPresenter.mVideoPlayer.currentState == VideoPlayer.State.PAUSED -> videoPanelPresenter.mVideoPanel.showPauseState()
            }
        }

        override fun onTimeLineChanged(timestamp: Long) {
            videoPanelPresenter.mCallbacks?.onTimeLineChanged(timestamp)
        }

        /**
         * stop() detaches this listener, sets STOPPED, releases the panel and cancels the timer
         * before the host is told through onStop.
         */
        override fun onStop() {
            Loggi.d(TAG, "playback stoped")
            videoPanelPresenter.stop()
            videoPanelPresenter.mCallbacks?.onStop()
        }

        /**
         * Errors follow the same teardown as a normal stop, and the exception is then passed on to
         * the host.
         */
        override fun onError(ex: Exception) {
            Loggi.d(TAG, "video player error")
            videoPanelPresenter.stop()
            videoPanelPresenter.mCallbacks?.onError(ex)
        }

        /**
         * The player gives duration first, but Callbacks.updateTime takes the current position
         * first, so the arguments are swapped here. The log uses integer division, so 90500 ms is
         * shown as 90.
         */
        override fun updateTimeInfo(duration: Int, currentPosition: Int) {
            Loggi.d(TAG, "updateTimeInfo() time info: " + currentPosition / 1000 + " / " + duration / 1000)
            videoPanelPresenter.mCallbacks?.updateTime(currentPosition, duration)

        }

        /**
         * The same percentage goes both to the host and to the panel's buffer indicator.
         */
        override fun updateBufferingInfo(percent: Int) {
            Loggi.d(TAG, "updateBufferingInfo() buffer = $percent")
            videoPanelPresenter.mCallbacks?.updateBufferingInfo(percent)
            videoPanelPresenter.mVideoPanel.setBufferInfo(percent)
        }

        override fun onMute(mute: Boolean) {
            Loggi.d(TAG, "onMute() mute = $mute")
            videoPanelPresenter.mVideoPanel.showMuteState(mute)
            videoPanelPresenter.mCallbacks?.onMute(mute)
        }

        override fun onSubtitlesReceived(isReceived: Boolean) {
            Loggi.d(TAG, "onSubtitlesReceived()")
            videoPanelPresenter.mVideoPanel.hasSubtitles(isReceived)
        }

        override fun onSubtitlesChanged(subtitles: Subtitle?) {
            Loggi.d(TAG, "onSubtitlesChanged() to subtitles$subtitles")
            videoPanelPresenter.mVideoPanel.setSubtitle(subtitles)
        }

    }

    /**
     * A do-nothing implementation that stands in when start() receives a null listener. It is
     * initialised after the init block in declaration order, so setCallbacks must not be called
     * from init.
     */
    private val emptyCallbacksListener = object : Callbacks {

        override fun updateTime(currentMillis: Int, fullTime: Int) {}

        override fun updateSkipTime(currentMillis: Int, fullTime: Int) {}

        override fun updateBufferingInfo(percent: Int) {}

        override fun onTimeLineChanged(timestamp: Long) {}

        override fun onError(ex: Exception) {}

        override fun onStart() {}

        override fun onStop() {}

        override fun onPlayClick() {}

        override fun onPauseClick() {}

        override fun onStopClick() {}

        override fun onQualityClick() {}

        override fun onSubtitlesClick() {}

        override fun onMute(mute: Boolean) {}

        override fun showQualityControl() {}

        override fun onInitBufferingStart() {}

        override fun onInitBufferingEnd() {}

        override fun onPauseAfterStart() {}

        override fun updateMuteState(mute: Boolean) {}

    }

    companion object {
        /**
         * The base auto-hide delay in milliseconds. Tapping a visible panel uses it once (1000
         * ms). Every other case uses three times that (3000 ms).
         */
        private const val DELAY_TO_HIDE_VIDEO_PANEL = 1000L

        private val TAG = VideoPanelPresenter::class.java.simpleName
    }

}
