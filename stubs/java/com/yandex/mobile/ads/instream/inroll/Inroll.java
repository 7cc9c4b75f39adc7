// Stand-in for Yandex Mobile Ads' Inroll: one ad break of one VideoAd, which plays nothing; a test ends it with complete(), skip() or fail().
package com.yandex.mobile.ads.instream.inroll;

import com.yandex.mobile.ads.instream.InstreamAdBreak;
import com.yandex.mobile.ads.instream.InstreamAdBreakEventListener;
import com.yandex.mobile.ads.instream.player.ad.InstreamAdPlayer;
import com.yandex.mobile.ads.instream.player.ad.InstreamAdView;
import com.yandex.mobile.ads.video.playback.VideoAdPlaybackListener;
import com.yandex.mobile.ads.video.playback.model.VideoAd;

public class Inroll implements InstreamAdBreak {
    private final VideoAd ad;
    private VideoAdPlaybackListener playbackListener;
    private InstreamAdBreakEventListener listener;
    private InstreamAdPlayer player;

    public Inroll(VideoAd ad) { this.ad = ad; }

    public VideoAd getVideoAd() { return ad; }

    public void setVideoAdPlaybackListener(VideoAdPlaybackListener listener) { playbackListener = listener; }

    public void setListener(InstreamAdBreakEventListener listener) { this.listener = listener; }

    /** Hands the ad to the player, then reports onAdPrepared and onInstreamAdBreakPrepared. */
    public void prepare(InstreamAdPlayer player) {
        this.player = player;
        player.prepareAd(ad);
        if (playbackListener != null) playbackListener.onAdPrepared(ad);
        if (listener != null) listener.onInstreamAdBreakPrepared();
    }

    /** Reports onInstreamAdBreakStarted, asks the player to play, then reports onAdStarted and onImpression. */
    public void play(InstreamAdView view) {
        if (listener != null) listener.onInstreamAdBreakStarted();
        if (player != null) player.playAd(ad);
        if (playbackListener != null) playbackListener.onAdStarted(ad);
        if (playbackListener != null) playbackListener.onImpression(ad);
    }

    public void pause() {
        if (player != null) player.pauseAd(ad);
        if (playbackListener != null) playbackListener.onAdPaused(ad);
    }

    /** Test hook: the ad ran to its end (onAdCompleted, then onInstreamAdBreakCompleted). */
    public void complete() {
        if (playbackListener != null) playbackListener.onAdCompleted(ad);
        if (listener != null) listener.onInstreamAdBreakCompleted();
    }

    /** Test hook: the viewer skipped the ad (onAdSkipped, then onInstreamAdBreakCompleted). */
    public void skip() {
        if (playbackListener != null) playbackListener.onAdSkipped(ad);
        if (listener != null) listener.onInstreamAdBreakCompleted();
    }

    /** Test hook: the ad failed (onAdError, then onInstreamAdBreakError with the message). */
    public void fail(String message) {
        if (playbackListener != null) playbackListener.onAdError(ad);
        if (listener != null) listener.onInstreamAdBreakError(message);
    }

    /** Test hook: the viewer clicked the ad (onAdClicked). */
    public void click() {
        if (playbackListener != null) playbackListener.onAdClicked(ad);
    }
}
