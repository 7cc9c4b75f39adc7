package ru.welsavia.channelone.tv1player.player

import kotlinx.coroutines.coroutineScope
import ru.welsavia.channelone.tv1player.api.entries.RemoteConfig
import ru.welsavia.channelone.tv1player.entities.Quality
import ru.welsavia.channelone.tv1player.epg.model.Program
import ru.welsavia.channelone.tv1player.exceptions.StreamException
import ru.welsavia.channelone.tv1player.player.model.AdType
import ru.welsavia.channelone.tv1player.player.model.ErrorId
import ru.welsavia.channelone.tv1player.util.IdHelper
import ru.welsavia.channelone.tv1player.util.QualityUtils
import ru.welsavia.channelone.tv1player.util.StringUtils

/** The remote config is in: the fragment sets up from it and starts the player. */
internal suspend fun remoteConfigApplied(
    remoteConfig: RemoteConfig,
    remoteConfigFragment: ValvoroTVPlayerFragment,
    actualConfigUrl: String,
) {
    remoteConfigFragment.initializePlayerFromRemoteConfig(remoteConfigFragment.coroutineScope, remoteConfig, actualConfigUrl)
}

/** Re-reads the forced capping config while the calling job lives. */
internal suspend fun forceCappingCheckerLoop(url: String, fragment: ValvoroTVPlayerFragment, timeout: Long) = coroutineScope {
    // coroutineScope waits for every job the checker launches here, and cancelling the caller
    // cancels them all.
    fragment.runForceCappingChecker(this, url, timeout)
}

/** Wi-Fi changed: Chromecast discovery starts again. */
internal suspend fun wifiStateChangedWork(fragment: ValvoroTVPlayerFragment) = fragment.startCastDiscoveryFromWifi()

/** A new programme began: the Mediahills data is asked for again. */
internal suspend fun newProgramStartedCoroutine(fragment: ValvoroTVPlayerFragment) = fragment.updateMediahillsOnNewProgram()

/** Player events reaching the fragment and the host app's listener. */
internal class CompletionCallbacksImpl(private val fragment: ValvoroTVPlayerFragment) : CompletionCallbacks {
    // No-op until the host sets a listener.
    private var playerListener: ValvoroTVPlayerListener = ValvoroTVPlayerListener.Empty

    fun setPlayerListener(listener: ValvoroTVPlayerListener) {
        playerListener = listener
    }

    override fun onAdStarted() {
        // The welcome message is hidden before the host hears of the ad.
        fragment.hideValvoroWelcomeMessage()
        playerListener.onAdvertValvoroTVPlayer(true)
    }

    override fun onAdCompleted() {}

    override fun onAdError(adType: AdType) {}

    override fun onAdPaused() = playerListener.onPausedAdvertValvoroTVPlayer()

    override fun onMainContentStarted() {
        // After the main stream first plays, no pre-roll is due and later starts are not first
        // starts.
        fragment.mainVideoWasStarted = true
        fragment.needToShowPreRoll = false
        fragment.isFirstStart = false
        fragment.hideWelcomeProgressBar()
    }

    override fun onMainContentCompleted() {
        fragment.mainVideoPlaybackCompleted = true
    }

    /** The stream failed: the next try of the source order plays, or the error shows when none is left. */
    override fun onMainContentError(ex: Exception) {
        val resolver = fragment.liveStreamInfoResolver
        // The failed source is reported first, so hasStreams counts only what is left.
        resolver?.onStreamError()
        // A null resolver counts as no streams left.
        if (resolver?.hasStreams() == true) {
            fragment.restartPlayer()
        } else {
            // One fresh code goes to both the tracker and the error screen, so the two can be
            // matched.
            val code = IdHelper.generateErrorCode()
            fragment.valvoroStatisticTracker?.mainContentError(
                StringUtils.createErrorTitle(ErrorId.LS) ?: "", StreamException(ex.message ?: "Playback error"), code, ErrorId.LS
            )
            fragment.removePlayerAndShowError(code)
        }
    }

    override fun onPanelAction(action: PanelAction) {
        when (action) {
            PanelAction.Play -> playerListener.onPlayClick()
            PanelAction.Pause -> playerListener.onPauseClick()
            PanelAction.Stop -> playerListener.onStopClick()
            PanelAction.Subtitles -> playerListener.onSubtitlesButtonClick()
            PanelAction.Quality -> {
                // The quality dialog opens inside the SDK; the host is only told of the click.
                fragment.showQualitySelectDialog()
                playerListener.onQualityClick()
            }
            is PanelAction.Mute -> playerListener.onMute(action.mute)
            is PanelAction.TimeLine -> playerListener.onTimelineChanged(action.timestamp)
        }
    }

    override fun onReplacement(isReplacement: Boolean, hasVideo: Boolean) {
        // The blackout message shows only for a replacement with no video; every other case hides
        // it.
        if (isReplacement && !hasVideo) fragment.showDefaultBlackoutMessage() else fragment.hideDefaultBlackoutMessage()
    }
}

/** The warning's button: try again. */
internal class WarningRetryClickListener(private val fragment: ValvoroTVPlayerFragment) : () -> Unit {
    override fun invoke() = fragment.retry()
}

/** The error dialog's retry: the host is told, the player tries again. */
internal class ErrorRetryClickListener(private val fragment: ValvoroTVPlayerFragment) : (ErrorId) -> Unit {
    override fun invoke(errorId: ErrorId) {
        // The host hears first, then the retry runs.
        fragment.dialogButtonListener?.onRetryClick(errorId)
        fragment.retry()
    }
}

/** The error dialog's exit: the host is told; the activity closes when the builder asked for it. */
internal class ErrorExitClickListener(private val fragment: ValvoroTVPlayerFragment) : (ErrorId) -> Unit {
    override fun invoke(errorId: ErrorId) {
        fragment.dialogButtonListener?.onExitClick(errorId)
        // Without that flag the activity stays open and only the host is told.
        if (fragment.playerConfiguration.isCloseActivityWhenNegative) fragment.finishActivityIfExist()
    }
}

/**
 * Cancelling only tells the host; nothing is retried.
 */
internal class ErrorCancelListener(private val fragment: ValvoroTVPlayerFragment) : (ErrorId) -> Unit {
    override fun invoke(errorId: ErrorId) {
        fragment.dialogButtonListener?.onCancel(errorId)
    }
}

/** The chosen quality is played and kept for the next start. */
internal class QualityOkClickListener(
    private val player: ValvoroTVPlayer,
    private val fragment: ValvoroTVPlayerFragment
) : (Quality) -> Unit {
    override fun invoke(quality: Quality) {
        player.setSelectedQuality(quality)
        // The choice is saved only while the fragment has a context.
        fragment.context?.let { QualityUtils.saveToSharedPreferences(it, quality) }
    }
}

/**
 * Cancelling leaves the quality unchanged.
 */
internal object QualityCancelClickListener : () -> Unit {
    override fun invoke() {}
}

/** Casting began: local playback stops and the cast screen shows. */
internal class StreamStartedCallback(private val fragment: ValvoroTVPlayerFragment) : () -> Unit {
    override fun invoke() {
        // Local playback stops so the stream does not play both here and on the cast device.
        fragment.valvoroTVPlayer?.stop()
        fragment.hideViewsForChromecast()
        fragment.chromeCastStreamListener.onStreamStart()
    }
}

/** Casting ended: local playback comes back. */
internal class StreamFailedCallback(private val fragment: ValvoroTVPlayerFragment) : () -> Unit {
    override fun invoke() {
        fragment.showViewsAfterChromecast()
        // Views come back before the player restarts.
        fragment.restartPlayer(true)
        fragment.chromeCastStreamListener.onStreamStop()
    }
}

internal class AdClickedAction(private val fragment: ValvoroTVPlayerFragment, private val clickUrl: String) : () -> Unit {
    override fun invoke() = fragment.openBrowser(clickUrl)
}

/** A new programme: its title on the controls, and the host app told. */
internal class ProgramStartedAction(private val fragment: ValvoroTVPlayerFragment, private val program: Program) : () -> Unit {
    override fun invoke() {
        // Posted work can run after the fragment is detached; in that case nothing is touched.
        if (!fragment.isAdded) return
        fragment.liveStreamVideoPanel.setProgramTitle(program.title)
        fragment.epgListener.onProgramChanged(program.toClientProgram())
    }
}

internal class MetadataChangedAction(private val fragment: ValvoroTVPlayerFragment, private val positionMs: Long) : () -> Unit {
    override fun invoke() = fragment.mValvoroTVPlayerListener.onTimelineChanged(positionMs)
}
