package ru.welsavia.channelone.tv1player.player

import android.view.KeyEvent
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.player.model.OrbitInfo
import ru.welsavia.channelone.tv1player.player.model.WarningId

/** What the host app can do with a running player. */
interface ValvoroTvPlayerApi {
    fun play()
    fun pause()
    fun stop()
    fun setVolumeEnabled(isEnabled: Boolean)
    fun disableSubtitles()
}

/** The host app's listener of the player. */
interface ValvoroTVPlayerListener {
    fun onInitValvoroTVPlayer(playerApi: ValvoroTvPlayerApi?)
    fun onErrorValvoroTVPlayer(message: String?, errorCode: VideoPlayer.ErrorCode?)
    fun onAdvertValvoroTVPlayer(isFullscreenAdvert: Boolean)
    fun onPausedAdvertValvoroTVPlayer()
    fun onOrbitChanged(orbitInfo: OrbitInfo)
    fun onVideoResolutionChanged(videoWidth: Int, videoHeight: Int)
    fun onTimelineChanged(progress: Long)
    fun onPlayClick()
    fun onPauseClick()
    fun onStopClick()
    fun onSubtitlesButtonClick()
    fun onMute(isMuted: Boolean)
    fun onQualityClick()

    /**
     * A listener that ignores every event, for hosts that need none; it spares callers a null
     * check.
     */
    object Empty : ValvoroTVPlayerListener {
        override fun onInitValvoroTVPlayer(playerApi: ValvoroTvPlayerApi?) {}
        override fun onErrorValvoroTVPlayer(message: String?, errorCode: VideoPlayer.ErrorCode?) {}
        override fun onAdvertValvoroTVPlayer(isFullscreenAdvert: Boolean) {}
        override fun onPausedAdvertValvoroTVPlayer() {}
        override fun onOrbitChanged(orbitInfo: OrbitInfo) {}
        override fun onVideoResolutionChanged(videoWidth: Int, videoHeight: Int) {}
        override fun onTimelineChanged(progress: Long) {}
        override fun onPlayClick() {}
        override fun onPauseClick() {}
        override fun onStopClick() {}
        override fun onSubtitlesButtonClick() {}
        override fun onMute(isMuted: Boolean) {}
        override fun onQualityClick() {}
    }
}

/** Buffering of the main content: the first one after start and later ones. */
interface BufferingPlayerListener {
    fun initBufferingStart()
    fun initBufferingEnd()
    fun bufferingStart()
    fun bufferingEnd()

    /**
     * Ignores every buffering event. This is the default where nobody listens.
     */
    object Empty : BufferingPlayerListener {
        override fun initBufferingStart() {}
        override fun initBufferingEnd() {}
        override fun bufferingStart() {}
        override fun bufferingEnd() {}
    }
}

/** Events of a playing ad for the host app. */
interface AdEventsListener {
    fun onBuffering(isBuffered: Boolean)
    fun heartbeat(durationSec: Int)
    fun onKeyPressed(keyCode: Int, event: KeyEvent?)

    /**
     * Ignores every ad event. This is the default where nobody listens.
     */
    object Empty : AdEventsListener {
        override fun onBuffering(isBuffered: Boolean) {}
        override fun heartbeat(durationSec: Int) {}
        override fun onKeyPressed(keyCode: Int, event: KeyEvent?) {}
    }
}

/** Shows the player's errors; by default an error dialog with retry and exit. */
interface ValvoroTVPlayerErrorHandler {
    /**
     * errorCode is nullable, so a handler must also show the error when no code comes with it.
     */
    fun handleError(error: ErrorId, errorCode: String?)
}

/** Shows the player's warnings. */
interface ValvoroTVPlayerWarningHandler {
    fun handleWarning(warningId: WarningId)
}

/** The host app's listener of the error dialog's buttons. */
interface DialogButtonListener {
    fun onRetryClick(errorId: ErrorId)
    fun onExitClick(errorId: ErrorId)
    fun onCancel(errorId: ErrorId)
}

/** What the player tells its fragment: ads and main content starting, ending and failing. */
interface CompletionCallbacks {
    fun onAdStarted()
    fun onAdCompleted()
    fun onAdError(adType: AdType)
    fun onAdPaused()
    fun onMainContentStarted()
    fun onMainContentCompleted()
    fun onMainContentError(ex: Exception)
    fun onPanelAction(action: PanelAction)
    /** A replacement (blackout or geo) starts or ends; without a replacement URL the default message shows. */
    fun onReplacement(isReplacement: Boolean, hasVideo: Boolean)
}

/** A user action on the controls panel. */
sealed class PanelAction {
    /**
     * Actions without data are singletons. Mute and TimeLine are plain classes that carry a value
     * and have no equals, so match them with "is", not "==".
     */
    object Play : PanelAction()
    object Pause : PanelAction()
    object Stop : PanelAction()
    object Quality : PanelAction()
    object Subtitles : PanelAction()
    /**
     * Carries the flag the panel passed to onMute, unchanged.
     */
    class Mute(val mute: Boolean) : PanelAction()
    /**
     * Carries the timestamp the panel passed to onTimeLineChanged, unchanged.
     */
    class TimeLine(val timestamp: Long) : PanelAction()
}
