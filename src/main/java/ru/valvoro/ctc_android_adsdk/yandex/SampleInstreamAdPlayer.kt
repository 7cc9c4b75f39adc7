package ru.valvoro.ctc_android_adsdk.yandex

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.yandex.mobile.ads.instream.player.ad.InstreamAdPlayer
import com.yandex.mobile.ads.video.playback.model.VideoAd

/**
 * Plays the instream ads that Yandex's Inroll hands over, on an ExoPlayer shown in playerView.
 */
class SampleInstreamAdPlayer(private val playerView: PlayerView) : InstreamAdPlayer {

    /** Kept from the player's own thread, because the ad SDK asks for it from others. */
    @Volatile
    private var durationMsec = C.TIME_UNSET

    /**
     * The player is built and bound to playerView at construction. After release, a new instance
     * is needed.
     */
    private val player: ExoPlayer = ExoPlayer.Builder(playerView.context).build().also {
        playerView.player = it
        it.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                // Every event batch refreshes the duration. It stays TIME_UNSET until the media's
                // length is known.
                durationMsec = player.duration
            }
        })
    }

    /**
     * The ad last given to prepareAd, until release.
     */
    var currentAd: VideoAd? = null
        private set

    override fun prepareAd(ad: VideoAd) {
        currentAd = ad
        player.setMediaItem(MediaItem.fromUri(ad.mediaFile.url))
        player.prepare()
    }

    /**
     * The ad argument is ignored; whatever was last prepared plays.
     */
    override fun playAd(ad: VideoAd) {
        player.play()
    }

    override fun pauseAd(ad: VideoAd) {
        player.pause()
    }

    /**
     * In milliseconds; 0 while the player does not know it yet.
     */
    override fun getAdDuration(ad: VideoAd): Long =
        durationMsec.takeIf { ad == currentAd && it != C.TIME_UNSET } ?: 0L

    /**
     * The view lets go of the player before the player is released. Clearing currentAd makes
     * getAdDuration return 0 from now on.
     */
    fun release() {
        currentAd = null
        playerView.player = null
        player.release()
    }
}
