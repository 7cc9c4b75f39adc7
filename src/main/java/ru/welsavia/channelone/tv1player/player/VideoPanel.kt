/*
 * Defines the two-way link between the player and its controls panel. A presenter drives
 * VideoPanel through its visibility, its enabled state and its play, pause, stop, seek, loading
 * and mute states, and gets user input back through the Actions registered with
 * onActionsListenerChanged. PlayerCallbacks carries player events toward the presenter: prepare,
 * start, pause, seek, timeline, time, buffering, mute, subtitles and errors. The companion's no-op
 * listeners let code hold a non-null listener before a real one exists.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.entities.Subtitle
import ru.welsavia.channelone.tv1player.widget.ValvoroPlayerToolbarListener

/** The controls panel as the presenter drives it; user actions come back through [Actions]. */
interface VideoPanel {
    fun show()
    fun hide()
    fun gone()
    fun enable()
    fun disable()
    fun release()
    fun isVisible(): Boolean
    fun showEmptyState()
    fun showLoading()
    fun hideLoading()
    fun showPlayState()
    fun showPauseState()
    fun showStopState()
    fun showSeekState()
    fun showMuteState(mute: Boolean)
    fun setBufferInfo(percent: Int)
    fun setSubtitle(subtitle: Subtitle?)
    fun hasSubtitles(hasSubtitles: Boolean)
    fun onActionsListenerChanged(listener: Actions)
    fun setIsTvPlayer(isTvPlayer: Boolean)
    fun setToolbarListener(listener: ValvoroPlayerToolbarListener)

    interface Actions {
        fun onPlayClick()
        fun onPauseClick()
        fun onStopClick()
        fun onQualityClick()
        fun onSubtitlesClick()
        fun onStartInteractionWithPanel()
        fun onStopInteractionWithPanel(click: Boolean)
        fun onContinueInteractionWithPanel()
    }

    companion object {
        @JvmField
        val emptyActionsListener: Actions = object : Actions {
            override fun onPlayClick() {}
            override fun onPauseClick() {}
            override fun onStopClick() {}
            override fun onQualityClick() {}
            override fun onSubtitlesClick() {}
            override fun onStartInteractionWithPanel() {}
            override fun onStopInteractionWithPanel(click: Boolean) {}
            override fun onContinueInteractionWithPanel() {}
        }

        /**
         * A shared toolbar listener whose show and hide do nothing.
         */
        @JvmField
        val emptyValvoroToolbarListener: ValvoroPlayerToolbarListener = object : ValvoroPlayerToolbarListener {
            override fun show() {}
            override fun hide() {}
        }
    }
}

/** What the video player tells the panel's presenter. */
interface PlayerCallbacks {
    fun onPreparing()
    fun onPrepared()
    fun onStarted()
    fun onResume()
    fun onPause()
    fun onStartSeek()
    fun onSeekComplete()
    fun onTimeLineChanged(timestamp: Long)
    fun onStop()
    fun onError(ex: Exception)
    /**
     * Duration and position are Ints here, while onTimeLineChanged takes a Long timestamp.
     */
    fun updateTimeInfo(duration: Int, currentPosition: Int)
    fun updateBufferingInfo(percent: Int)
    fun onMute(mute: Boolean)
    fun onSubtitlesReceived(isReceived: Boolean)
    fun onSubtitlesChanged(subtitles: Subtitle?)
}
